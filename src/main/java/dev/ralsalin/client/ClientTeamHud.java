/*
 * Keeps the last TeamHudPacket from the server along with when it arrived, hands it out only while
 * its run id matches ClientRunState's, and drops it on log-out.
 */
package dev.ralsalin.client;

import dev.ralsalin.net.TeamHudPacket;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cache and lifecycle boundary for the team HUD feed. */
@Mod.EventBusSubscriber(modid = "ralsalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientTeamHud {
    private static TeamHudPacket snapshot;
    private static long receivedAt;

    private ClientTeamHud() {}

    public static void apply(TeamHudPacket packet) {
        snapshot = packet;
        // System.nanoTime only measures elapsed time; stale() compares against this stamp.
        receivedAt = System.nanoTime();
    }

    public static TeamHudPacket snapshot() {
        // A snapshot from another run is never returned.
        return snapshot != null && snapshot.runId().equals(ClientRunState.runId()) ? snapshot : null;
    }

    public static boolean stale() {
        // More than five seconds since the last apply counts as stale.
        return System.nanoTime() - receivedAt > 5_000_000_000L;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        snapshot = null;
        receivedAt = 0;
    }
}
