// Stand-in for Forge's ClientPlayerNetworkEvent: client connection changes; LoggingOut is posted when the local player leaves.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
