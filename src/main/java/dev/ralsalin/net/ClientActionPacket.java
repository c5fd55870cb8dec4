/*
 * Carries an action name and one argument from the server to the client, where they are run
 * through ClientHooks on the main thread.
 */
package dev.ralsalin.net;

import dev.ralsalin.client.ClientHooks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A client-only action requested by the server, run through {@link ClientHooks#perform}. */
public record ClientActionPacket(String action, String arg) {

    /**
     * Writes action, then arg; decode reads them back in that same order, so the two methods must
     * change together.
     */
    public static void encode(ClientActionPacket p, FriendlyByteBuf buf) {
        buf.m_130070_(p.action);
        buf.m_130070_(p.arg);
    }

    public static ClientActionPacket decode(FriendlyByteBuf buf) {
        return new ClientActionPacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(ClientActionPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the call off the network thread, and DistExecutor runs it only on a
        // client dist, so elsewhere the packet is only marked handled.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHooks.perform(packet.action, packet.arg)));
        ctx.get().setPacketHandled(true);
    }
}
