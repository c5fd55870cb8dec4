/*
 * Client request to reroll one offer in a run, carried as two UUIDs; the server performs the
 * reroll, replies in chat and resends the player's state without acknowledging a request id.
 */
package dev.ralsalin.net;

import com.mojang.logging.LogUtils;

import dev.ralsalin.econ.PurchaseService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class RerollPacket {
    public final UUID runId;
    public final UUID offerId;

    public RerollPacket(UUID runId, UUID offerId) {
        this.runId = runId;
        this.offerId = offerId;
    }

    public static void encode(RerollPacket p, FriendlyByteBuf buf) {
        buf.m_130077_(p.runId);
        buf.m_130077_(p.offerId);
    }

    public static RerollPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first UUID read becomes runId, matching
        // the order in which encode writes them.
        return new RerollPacket(buf.m_130259_(), buf.m_130259_());
    }

    public static void handle(RerollPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer sender = c.getSender();
            if (sender == null) return;
            PurchaseService.Result r;
            try {
                r = PurchaseService.reroll(sender, p.runId, p.offerId);
            } catch (RuntimeException e) {
                LogUtils.getLogger().error(
                    "[ralsalin] reroll failed for {}", sender.m_36316_().getName(), e);
                r = PurchaseService.Result.no(
                    "The run state could not be written; the run is locked. Tell an operator.");
            }
            sender.m_213846_(Component.m_237113_("[Lucky World] " + r.message()));
            RalsaLinNet.syncTo(sender);
        });
        // Marks the packet handled at once, before the queued work runs.
        c.setPacketHandled(true);
    }
}
