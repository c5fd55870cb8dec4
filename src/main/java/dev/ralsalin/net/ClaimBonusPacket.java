/*
 * Client request to claim the bonus for one run, carried as a single UUID; the server performs the
 * claim, tells the player the outcome in chat and resends their run state.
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

public final class ClaimBonusPacket {
    public final UUID runId;

    public ClaimBonusPacket(UUID runId) { this.runId = runId; }

    public static void encode(ClaimBonusPacket p, FriendlyByteBuf buf) { buf.m_130077_(p.runId); }
    public static ClaimBonusPacket decode(FriendlyByteBuf buf) { return new ClaimBonusPacket(buf.m_130259_()); }

    public static void handle(ClaimBonusPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork defers the claim to the server's main thread instead of running it on the
        // network thread.
        c.enqueueWork(() -> {
            ServerPlayer sender = c.getSender();
            if (sender == null) return;
            PurchaseService.Result r;
            try {
                r = PurchaseService.claimBonus(sender, p.runId);
            } catch (RuntimeException e) {
                LogUtils.getLogger().error(
                    "[ralsalin] claimBonus failed for {}", sender.m_36316_().getName(), e);
                r = PurchaseService.Result.no(
                    "The run state could not be written; the run is locked. Tell an operator.");
            }
            sender.m_213846_(Component.m_237113_("[Lucky World] " + r.message()));
            RalsaLinNet.syncTo(sender);
        });
        c.setPacketHandled(true);
    }
}
