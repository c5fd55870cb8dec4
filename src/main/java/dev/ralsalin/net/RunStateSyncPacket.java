/*
 * Builds and carries a snapshot of a run's state for one receiver, taking the run and its current
 * offer from RunState and per-receiver values from SyncContext. build first validates the offer
 * through buildOfferSnapshot. Any inconsistency marks it unavailable, which forces the packet to
 * locked, empties its lines and hides the flags derived from the offer. encode and decode must
 * write and read fields in the same order, and decode rejects out-of-range counts. handle queues
 * the decoded packet as work and passes it to ClientRunState only on the client dist.
 */
package dev.ralsalin.net;

import dev.ralsalin.client.ClientRunState;
import dev.ralsalin.state.RunState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class RunStateSyncPacket {
    /** Fixed packet-size ceiling. */
    public static final int MAX_OFFER_LINES = 64;
    /**
     * Longest item id that OfferLine accepts, also passed as the bound to m_130072_ and m_130136_
     * for each line id.
     */
    static final int MAX_ITEM_ID_LENGTH = 128;

    /**
     * One offer line as sent to the client. The compact constructor rejects a null or overlong id,
     * a non-positive requirement and any deposit outside 0..required, so decode also fails on such
     * lines. Example: required 5 and deposited 3 give remaining 2 and complete false.
     */
    public record OfferLine(String itemId, int required, int deposited) {
        public OfferLine {
            if (itemId == null || itemId.length() > MAX_ITEM_ID_LENGTH
                    || required <= 0 || deposited < 0 || deposited > required) {
                throw new IllegalArgumentException("invalid synchronized offer line");
            }
        }

        public int remaining() { return required - deposited; }

        public boolean complete() { return deposited == required; }
    }

    /**
     * Result of validating the stored offer; when unavailable is true the lines list is empty and
     * must not be shown.
     */
    record OfferSnapshot(List<OfferLine> lines, boolean unavailable) {
        static OfferSnapshot unavailableSnapshot() {
            return new OfferSnapshot(List.of(), true);
        }
    }

    /**
     * Checks the stored offer and its parallel deposit list entry by entry, and returns
     * unavailable at the first mismatch rather than partial data. Deposits are matched to offer
     * lines by index, so lineDeposits.get(i) is the amount paid toward line i.
     */
    static OfferSnapshot buildOfferSnapshot(RunState state) {
        // A null state, or one whose semanticError is set, yields no offer data at all.
        if (state == null || state.semanticError() != null) return OfferSnapshot.unavailableSnapshot();
        if (state.currentOffer == null) {
            // Progress without a live offer fails closed rather than being shown
            // as a recoverable zero-progress offer.
            return state.lineDeposits.isEmpty()
                    ? new OfferSnapshot(List.of(), false)
                    : OfferSnapshot.unavailableSnapshot();
        }
        // An offer needs an id, between one and MAX_OFFER_LINES lines, and exactly one deposit
        // entry per line; for example, three lines with two deposits is unavailable.
        if (state.currentOffer.offerId == null
                || state.currentOffer.lines.isEmpty()
                || state.currentOffer.lines.size() > MAX_OFFER_LINES
                || state.lineDeposits.size() != state.currentOffer.lines.size()) {
            return OfferSnapshot.unavailableSnapshot();
        }
        List<OfferLine> lines = new ArrayList<>(state.currentOffer.lines.size());
        for (int i = 0; i < state.currentOffer.lines.size(); i++) {
            RunState.Line line = state.currentOffer.lines.get(i);
            int deposited = state.lineDeposits.get(i);
            // Each line also needs an id for which m_135820_ returns non-null and a deposit within
            // 0..count; checking here keeps the OfferLine constructor from throwing.
            if (line == null || line.itemId == null || line.itemId.length() > MAX_ITEM_ID_LENGTH
                    || ResourceLocation.m_135820_(line.itemId) == null
                    || line.count <= 0 || deposited < 0 || deposited > line.count) {
                return OfferSnapshot.unavailableSnapshot();
            }
            lines.add(new OfferLine(line.itemId, line.count, deposited));
        }
        // The copy is unmodifiable, so the packet's lines cannot change after build.
        return new OfferSnapshot(List.copyOf(lines), false);
    }

    /**
     * Values for the receiving player and this sync call that RunState does not hold, such as
     * membership, the lives counters and the request being acknowledged.
     */
    record SyncContext(int remaining, int max, boolean managerLocked, boolean member,
                       boolean contributor, int livesPerContributor, boolean bonusEnabled,
                       boolean bonusPrerequisiteMet, String claimId, int seq,
                       int acknowledgedRequestId, boolean acknowledgedSuccess,
                       String note) {}

    /**
     * Combines state and context into one packet. locked is true when the manager is locked or the
     * offer is unavailable, and a locked packet reports state LOCKED and offers neither a reroll
     * nor a bonus.
     */
    static RunStateSyncPacket build(RunState state, SyncContext c) {
        OfferSnapshot offer = buildOfferSnapshot(state);
        boolean unavailable = offer.unavailable();
        boolean locked = c.managerLocked() || unavailable;
        List<OfferLine> lines = unavailable ? List.of() : offer.lines();
        // A reroll needs an active run, a current offer whose reroll is unused, nothing paid on
        // any line yet and no pending transaction.
        boolean reroll = !locked && state.state == RunState.State.ACTIVE && state.currentOffer != null
                && !state.currentOffer.rerollUsed && !state.anyLinePaid() && state.pendingTxn == null;
        // A bonus needs the feature enabled, an active run, a receiver who is both contributor and
        // member with the prerequisite met, no pending transaction and no existing claim under
        // claimId.
        boolean bonus = !locked && c.bonusEnabled() && state.state == RunState.State.ACTIVE
                && c.contributor() && c.member() && c.bonusPrerequisiteMet()
                && state.pendingTxn == null
                && !state.hasBonusClaim(c.claimId());
        // Note priority: the unavailable message replaces any caller note. Otherwise a caller note
        // is kept, and only an empty one is filled, first with "locked" and then with a payment
        // message.
        String note = c.note() == null ? "" : c.note();
        if (unavailable) note = "locked: persisted offer/progress is unavailable";
        else if (note.isEmpty() && locked) note = "locked";
        else if (note.isEmpty() && state.pendingTxn != null) {
            note = state.pendingTxn.locked ? "payment pending verification" : "payment in flight";
        }
        // Counters pass through nonNegative because decode rejects negative values. Fields derived
        // from the offer are blanked when it is unavailable, and acknowledgedSuccess is sent as
        // false unless a positive request id is acknowledged.
        return new RunStateSyncPacket(locked ? RunState.State.LOCKED.name() : state.state.name(),
                state.won, c.remaining(), c.max(),
                nonNegative(state.recoveries), state.contributors.size(),
                nonNegative(c.livesPerContributor()), nonNegative(state.bonusLives), nonNegative(state.adminGrants),
                state.roster.size(),
                c.member(), reroll, !unavailable && state.anyLinePaid(),
                !unavailable && state.currentOffer != null && state.currentOffer.rerollUsed,
                !unavailable && state.pendingTxn != null, bonus, locked,
                state.runId,
                !unavailable && state.currentOffer != null ? state.currentOffer.offerId : null,
                !unavailable && state.currentOffer != null ? nonNegative(state.currentOffer.index) : 0,
                lines, nonNegative(c.seq()), nonNegative(c.acknowledgedRequestId()),
                c.acknowledgedRequestId() > 0 && c.acknowledgedSuccess(), note);
    }

    /**
     * Clamps to zero, for example -2 becomes 0.
     */
    private static int nonNegative(int value) { return Math.max(0, value); }

    /**
     * Public fields mirror the constructor and are written by encode in this declaration order.
     */
    public final String state; public final boolean won;
    public final int remaining, max, recoveries, contributors;
    public final int livesPerContributor, bonusLives, adminGrants, rosterSize;
    public final boolean isRosterMember, rerollAvailable, hasContribution;
    public final boolean rerollUsed, paymentPending, bonusClaimable, locked;
    public final UUID runId;
    public final UUID offerId;
    public final int offerIndex;
    public final List<OfferLine> lines;
    public final int seq;
    public final int acknowledgedRequestId;
    public final boolean acknowledgedSuccess;
    public final String note;

    /**
     * A null lines list becomes an empty list and a null note an empty string, so encode can write
     * both without null checks; other arguments are stored as given.
     */
    public RunStateSyncPacket(String state, boolean won, int remaining, int max,
                              int recoveries, int contributors, int livesPerContributor,
                              int bonusLives, int adminGrants, int rosterSize,
                              boolean isRosterMember, boolean rerollAvailable,
                              boolean hasContribution, boolean rerollUsed,
                              boolean paymentPending, boolean bonusClaimable,
                              boolean locked, UUID runId, UUID offerId,
                              int offerIndex, List<OfferLine> lines, int seq,
                              int acknowledgedRequestId, boolean acknowledgedSuccess,
                              String note) {
        this.state = state; this.won = won;
        this.remaining = remaining; this.max = max; this.recoveries = recoveries;
        this.contributors = contributors; this.livesPerContributor = livesPerContributor;
        this.bonusLives = bonusLives; this.adminGrants = adminGrants;
        this.rosterSize = rosterSize; this.isRosterMember = isRosterMember;
        this.rerollAvailable = rerollAvailable; this.hasContribution = hasContribution;
        this.rerollUsed = rerollUsed; this.paymentPending = paymentPending;
        this.bonusClaimable = bonusClaimable; this.locked = locked;
        this.runId = runId; this.offerId = offerId; this.offerIndex = offerIndex;
        this.lines = lines == null ? List.of() : lines;
        this.seq = seq; this.acknowledgedRequestId = acknowledgedRequestId;
        this.acknowledgedSuccess = acknowledgedSuccess;
        this.note = note == null ? "" : note;
    }

    /**
     * The field order here is the wire format and must stay in step with decode. remaining and max
     * use writeInt while the other counters use m_130130_, so decode must read those two with
     * readInt.
     */
    public static void encode(RunStateSyncPacket p, FriendlyByteBuf b) {
        b.m_130070_(p.state); b.writeBoolean(p.won);
        b.writeInt(p.remaining); b.writeInt(p.max); b.m_130130_(p.recoveries);
        b.m_130130_(p.contributors); b.m_130130_(p.livesPerContributor);
        b.m_130130_(p.bonusLives); b.m_130130_(p.adminGrants);
        b.m_130130_(p.rosterSize); b.writeBoolean(p.isRosterMember);
        b.writeBoolean(p.rerollAvailable); b.writeBoolean(p.hasContribution);
        b.writeBoolean(p.rerollUsed); b.writeBoolean(p.paymentPending);
        b.writeBoolean(p.bonusClaimable); b.writeBoolean(p.locked);
        // A null id is replaced by a UUID built from two zero longs, and decode returns that value
        // rather than null.
        b.m_130077_(p.runId == null ? new UUID(0, 0) : p.runId);
        b.m_130077_(p.offerId == null ? new UUID(0, 0) : p.offerId);
        b.m_130130_(p.offerIndex);
        // The line count comes first so decode knows how many lines follow; build keeps it at most
        // MAX_OFFER_LINES, which decode enforces.
        b.m_130130_(p.lines.size());
        for (OfferLine line : p.lines) {
            b.m_130072_(line.itemId(), MAX_ITEM_ID_LENGTH);
            b.m_130130_(line.required()); b.m_130130_(line.deposited());
        }
        b.m_130130_(p.seq); b.m_130130_(p.acknowledgedRequestId);
        b.writeBoolean(p.acknowledgedSuccess); b.m_130070_(p.note);
    }

    /**
     * Reads fields in encode's order. Any bound failure throws IllegalArgumentException, including
     * the line count, an invalid line through OfferLine and a negative counter.
     */
    public static RunStateSyncPacket decode(FriendlyByteBuf b) {
        String state = b.m_130136_(16); boolean won = b.readBoolean();
        int rem = b.readInt(), max = b.readInt(), rec = b.m_130242_(),
            con = b.m_130242_();
        int perContributor = b.m_130242_(), bonus = b.m_130242_(), admin = b.m_130242_(),
            roster = b.m_130242_();
        boolean member = b.readBoolean(), reroll = b.readBoolean(), contrib = b.readBoolean();
        boolean used = b.readBoolean(), pay = b.readBoolean(), bonusC = b.readBoolean();
        boolean locked = b.readBoolean();
        UUID runId = b.m_130259_();
        UUID offerId = b.m_130259_();
        int offerIndex = b.m_130242_();
        int lineCount = b.m_130242_();
        if (lineCount < 0 || lineCount > MAX_OFFER_LINES) {
            throw new IllegalArgumentException("offer line count out of bounds");
        }
        List<OfferLine> lines = new ArrayList<>(lineCount);
        for (int i = 0; i < lineCount; i++) {
            String itemId = b.m_130136_(MAX_ITEM_ID_LENGTH);
            lines.add(new OfferLine(itemId, b.m_130242_(), b.m_130242_()));
        }
        int seq = b.m_130242_();
        int acknowledgedRequestId = b.m_130242_();
        boolean acknowledgedSuccess = b.readBoolean();
        String note = b.m_130136_(1024);
        // Counters are checked only after the whole packet has been read; remaining and max are
        // not part of this check.
        if (rec < 0 || con < 0 || perContributor < 0 || bonus < 0 || admin < 0
                || roster < 0 || offerIndex < 0 || seq < 0 || acknowledgedRequestId < 0) {
            throw new IllegalArgumentException("negative synchronized counter");
        }
        return new RunStateSyncPacket(state, won, rem, max, rec, con, perContributor, bonus, admin, roster,
                member, reroll, contrib, used, pay, bonusC, locked, runId,
                offerId, offerIndex, lines, seq, acknowledgedRequestId, acknowledgedSuccess, note);
    }

    /**
     * Schedules the client update on the main thread through enqueueWork, and DistExecutor runs
     * ClientRunState.apply only on the client dist. The packet is marked handled at once.
     */
    public static void handle(RunStateSyncPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientRunState.apply(p)));
        c.setPacketHandled(true);
    }
}
