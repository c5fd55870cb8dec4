/*
 * Holds this client's copy of the run state the server sends in RunStateSyncPacket: apply
 * overwrites the fields from one packet and sets synced, clear puts them back to their defaults on
 * log-out, and the getters and text formatters read them for the screens. Each scalar field is
 * volatile, so a reader on another thread sees each new value, though it may see fields from two
 * different packets mixed. Payment acknowledgements are the one queued part: apply appends them to
 * a bounded deque under its lock, and consumePaymentAcknowledgement or
 * discardPaymentAcknowledgement remove them by request id.
 */
package dev.ralsalin.client;

import dev.ralsalin.lives.Allowance;
import dev.ralsalin.net.RunStateSyncPacket;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static cache of the latest {@link RunStateSyncPacket} the server sent to
 * this client.
 *
 * <p>The cache is reset on log-out so previous-run data does not carry over.
 */
@Mod.EventBusSubscriber(modid = "ralsalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientRunState {

    /**
     * False until the first apply and again after clear; livesText and contributorAllowanceText
     * show syncing text while it is false.
     */
    private static volatile boolean synced = false;
    private static volatile String state = "";
    private static volatile boolean won = false;
    /**
     * remaining and max use -1 for unknown; both formatters treat any negative value as not yet
     * synced.
     */
    private static volatile int remaining = -1;
    private static volatile int max = -1;
    private static volatile int recoveries = 0;
    private static volatile int contributors = 0;
    private static volatile int livesPerContributor = 0;
    private static volatile int bonusLives = 0;
    private static volatile int adminGrants = 0;
    private static volatile int rosterSize = 0;
    private static volatile boolean rosterMember = false;
    private static volatile boolean rerollAvailable = false;
    private static volatile boolean hasContribution = false;
    private static volatile boolean rerollUsed = false;
    private static volatile boolean paymentPending = false;
    private static volatile boolean bonusClaimable = false;
    private static volatile boolean locked = false;
    private static volatile UUID runId = null;
    private static volatile UUID offerId = null;
    private static volatile int offerIndex = 0;
    private static volatile List<RunStateSyncPacket.OfferLine> lines = List.of();
    private static volatile int seq = 0;
    /**
     * Caps the acknowledgement queue: when apply adds the 33rd entry the oldest is dropped, so an
     * acknowledgement nobody consumes soon enough can be lost.
     */
    private static final int MAX_PAYMENT_ACKS = 32;
    /**
     * Not volatile; every access, in apply, clear, consume and discard, locks on the deque itself.
     */
    private static final ArrayDeque<PaymentAck> paymentAcks = new ArrayDeque<>();
    private static volatile String note = "";

    private ClientRunState() {
    }

    /** Copies the packet into the cache. */
    public static void apply(RunStateSyncPacket p) {
        state = p.state;
        won = p.won;
        remaining = p.remaining;
        max = p.max;
        recoveries = p.recoveries;
        contributors = p.contributors;
        livesPerContributor = p.livesPerContributor;
        bonusLives = p.bonusLives;
        adminGrants = p.adminGrants;
        rosterSize = p.rosterSize;
        rosterMember = p.isRosterMember;
        rerollAvailable = p.rerollAvailable;
        hasContribution = p.hasContribution;
        rerollUsed = p.rerollUsed;
        paymentPending = p.paymentPending;
        bonusClaimable = p.bonusClaimable;
        locked = p.locked;
        // An id that is null or has both halves zero is stored as null, so runId() and offerId()
        // only need a null check.
        runId = zeroToNull(p.runId);
        offerId = zeroToNull(p.offerId);
        offerIndex = p.offerIndex;
        // List.copyOf makes an unmodifiable copy, so later changes to the packet's list do not
        // show through lines(); it throws on a null list or a null element.
        lines = List.copyOf(p.lines);
        seq = p.seq;
        // Only a positive request id carries an acknowledgement; this matches the guard in
        // consumePaymentAcknowledgement, which returns null for 0 or below.
        if (p.acknowledgedRequestId > 0) {
            synchronized (paymentAcks) {
                paymentAcks.addLast(new PaymentAck(p.acknowledgedRequestId,
                        p.acknowledgedSuccess));
                while (paymentAcks.size() > MAX_PAYMENT_ACKS)
                    paymentAcks.removeFirst();
            }
        }
        note = p.note;
        // Written last, so a reader that sees synced true also sees the other fields from at least
        // this packet, by the volatile write order.
        synced = true;
    }

    private static UUID zeroToNull(UUID id) {
        return (id == null || (id.getMostSignificantBits() == 0L
                && id.getLeastSignificantBits() == 0L)) ? null : id;
    }

    /**
     * Resets every field to its initial value and empties the acknowledgement queue, so nothing
     * from a previous server or run carries over.
     */
    public static void clear() {
        synced = false;
        state = "";
        won = false;
        max = -1;
        remaining = -1;
        seq = 0;
        rosterSize = 0;
        adminGrants = 0;
        bonusLives = 0;
        livesPerContributor = 0;
        contributors = 0;
        recoveries = 0;
        locked = false;
        bonusClaimable = false;
        paymentPending = false;
        rerollUsed = false;
        hasContribution = false;
        rerollAvailable = false;
        rosterMember = false;
        offerId = null;
        runId = null;
        offerIndex = 0;
        lines = List.of();
        synchronized (paymentAcks) {
            paymentAcks.clear();
        }
        note = "";
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static boolean isSynced() {
        return synced;
    }

    public static String state() {
        return state;
    }

    public static boolean won() {
        return won;
    }

    public static int remaining() {
        return remaining;
    }

    public static int max() {
        return max;
    }

    public static int recoveries() {
        return recoveries;
    }

    public static int contributors() {
        return contributors;
    }

    public static int livesPerContributor() {
        return livesPerContributor;
    }

    /** Format the stable contributor allowance without implying current presence. */
    public static String contributorAllowanceText() {
        // Example: max 12, bonusLives 2, recoveries 1, adminGrants 0 and 3 contributors gives "9
        // from 3 participant(s)"; the long arithmetic and Math.max keep an overflowing or negative
        // base from being shown.
        if (!synced || max < 0)
            return "participant allowance syncing";
        // Any max at or above Allowance.CLAMP is shown as capped instead of as a number.
        if (max >= Allowance.CLAMP)
            return contributors + " participants (allowance capped)";
        long base = (long) max - bonusLives - recoveries - adminGrants;
        return Math.max(0L, base) + " from " + contributors + " participant(s)";
    }

    public static int bonusLives() {
        return bonusLives;
    }

    public static int adminGrants() {
        return adminGrants;
    }

    public static int rosterSize() {
        return rosterSize;
    }

    public static boolean isRosterMember() {
        return rosterMember;
    }

    public static boolean rerollAvailable() {
        return rerollAvailable;
    }

    public static boolean hasContribution() {
        return hasContribution;
    }

    public static boolean rerollUsed() {
        return rerollUsed;
    }

    public static boolean paymentPending() {
        return paymentPending;
    }

    public static boolean bonusClaimable() {
        return bonusClaimable;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static UUID runId() {
        return runId;
    }

    public static UUID offerId() {
        return offerId;
    }

    public static int offerIndex() {
        return offerIndex;
    }

    public static List<RunStateSyncPacket.OfferLine> lines() {
        return lines;
    }

    public static int seq() {
        return seq;
    }

    public static String note() {
        return note;
    }

    public record PaymentAck(int requestId, boolean success) {
    }

    /**
     * Removes and returns the success flag of the first stored acknowledgement with this id, or
     * null when the id is 0 or below or none is queued yet, so a caller can keep polling until it
     * gets a non-null answer.
     */
    public static Boolean consumePaymentAcknowledgement(int requestId) {
        if (requestId <= 0)
            return null;
        synchronized (paymentAcks) {
            for (Iterator<PaymentAck> iterator = paymentAcks.iterator(); iterator.hasNext();) {
                PaymentAck ack = iterator.next();
                if (ack.requestId() == requestId) {
                    iterator.remove();
                    return ack.success();
                }
            }
        }
        return null;
    }

    /** Removes any acknowledgement stored for the given request. */
    public static void discardPaymentAcknowledgement(int requestId) {
        synchronized (paymentAcks) {
            // Removes every entry with this id, not just the first as consume does.
            paymentAcks.removeIf(ack -> ack.requestId() == requestId);
        }
    }

    /** Explains reroll availability. */
    public static String rerollGuidanceText() {
        // Checks run in priority order: an available reroll wins over every other flag, and a
        // pending payment is reported before an earlier contribution or a used reroll.
        if (rerollAvailable)
            return "One free reroll available (before the first contribution).";
        if (paymentPending)
            return "Free reroll unavailable while a contribution is pending.";
        if (hasContribution)
            return "Free reroll unavailable after the first contribution.";
        if (rerollUsed)
            return "The free reroll for this offer has already been used.";
        return "Free reroll unavailable.";
    }

    /** "remaining/max", or "syncing…" if unknown. */
    public static String livesText() {
        // Example: remaining 3 and max 5 give "3/5"; a negative value in either or no sync yet
        // gives "syncing…".
        if (!synced || remaining < 0 || max < 0)
            return "syncing…";
        return remaining + "/" + max;
    }
}
