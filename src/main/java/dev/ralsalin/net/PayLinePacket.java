/*
 * Client request to pay part of one offer line within a run. It carries the amount to pay, the
 * deposited and recovery counts the client last saw, and a request id. The server checks the
 * numbers while decoding, runs the payment and replies in chat. It then sends a state sync that
 * acknowledges the request id with the payment's success flag.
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

public final class PayLinePacket {
    /**
     * Caps the item id string on both write and read.
     */
    static final int MAX_ITEM_ID_LENGTH = 128;

    public final UUID runId;
    public final UUID offerId;
    public final int lineIdx;
    public final String itemId;
    public final int requestedAmount;
    /**
     * The client's view of the line's counts, passed to payLine unchanged.
     */
    public final int expectedDeposited;
    public final int expectedRecoveries;
    public final int requestId;

    public PayLinePacket(UUID runId, UUID offerId, int lineIdx, String itemId,
            int requestedAmount, int expectedDeposited, int expectedRecoveries, int requestId) {
        this.runId = runId;
        this.offerId = offerId;
        this.lineIdx = lineIdx;
        this.itemId = itemId;
        this.requestedAmount = requestedAmount;
        this.expectedDeposited = expectedDeposited;
        this.expectedRecoveries = expectedRecoveries;
        this.requestId = requestId;
    }

    /**
     * Field order here must match decode exactly, since the buffer carries no field names.
     */
    public static void encode(PayLinePacket p, FriendlyByteBuf buf) {
        buf.m_130077_(p.runId);
        buf.m_130077_(p.offerId);
        buf.m_130130_(p.lineIdx);
        buf.m_130072_(p.itemId, MAX_ITEM_ID_LENGTH);
        buf.m_130130_(p.requestedAmount);
        buf.m_130130_(p.expectedDeposited);
        buf.m_130130_(p.expectedRecoveries);
        buf.m_130130_(p.requestId);
    }

    public static PayLinePacket decode(FriendlyByteBuf buf) {
        UUID runId = buf.m_130259_();
        UUID offerId = buf.m_130259_();
        int line = buf.m_130242_();
        String itemId = buf.m_130136_(MAX_ITEM_ID_LENGTH);
        int amount = buf.m_130242_();
        int expectedDeposited = buf.m_130242_();
        int expectedRecoveries = buf.m_130242_();
        int requestId = buf.m_130242_();
        // Rejects a line outside 0 to MAX_OFFER_LINES - 1, a non-positive amount, negative
        // expected counts, or a request id of zero or less; with 8 lines, for example, a line of 8
        // is refused. The id must be positive because plain syncs send 0 as their acknowledged id.
        if (line < 0 || line >= RunStateSyncPacket.MAX_OFFER_LINES || amount <= 0 || expectedDeposited < 0
            || expectedRecoveries < 0 || requestId <= 0) {
            throw new IllegalArgumentException("invalid partial-payment packet bounds");
        }
        return new PayLinePacket(runId, offerId, line, itemId, amount,
            expectedDeposited, expectedRecoveries, requestId);
    }

    public static void handle(PayLinePacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer sender = c.getSender();
            if (sender == null) {
                return;
            }
            PurchaseService.Result r;
            try {
                r = PurchaseService.payLine(
                    sender, p.runId, p.offerId, p.lineIdx, p.itemId, p.requestedAmount,
                    p.expectedDeposited, p.expectedRecoveries);
            } catch (RuntimeException e) {
                LogUtils.getLogger().error(
                    "[ralsalin] payLine failed for {}", sender.m_36316_().getName(), e);
                r = PurchaseService.Result.no(
                    "The run state could not be written; the run is locked. Tell an operator.");
            }
            sender.m_213846_(Component.m_237113_("[Lucky World] " + r.message()));
            // Echoes the request id and r.ok() back so the client can match this sync to its
            // request.
            RalsaLinNet.syncTo(sender, p.requestId, r.ok());
        });
        c.setPacketHandled(true);
    }
}
