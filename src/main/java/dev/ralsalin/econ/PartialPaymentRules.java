package dev.ralsalin.econ;

import dev.ralsalin.state.RunState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Pure decision logic for partial payment, isolated from the live server. Everything here is a pure
 * function of plain data so it can be unit-tested directly.
 */
final class PartialPaymentRules {

    private PartialPaymentRules() {}

    /**
     * Why a partial-payment request is rejected, or {@code null} when it is valid.
     */
    static String requestError(int lineCount, int authoritativeDeposit, long availableServerSide,
                               int submittedAmount, int expectedDeposited) {
        if (lineCount <= 0 || authoritativeDeposit < 0 || authoritativeDeposit > lineCount) {
            return "invalid authoritative line";
        }
        // Stale progress is checked before the amount checks. A client holding outdated progress
        // is refused even when its amount would fit.
        if (expectedDeposited != authoritativeDeposit) return "stale progress";
        if (submittedAmount <= 0) return "non-positive amount";
        // This uses long arithmetic. For example, lineCount 10 with deposit 7 leaves 3, so a
        // submission of 4 is rejected.
        long remaining = (long) lineCount - authoritativeDeposit;
        if (submittedAmount > remaining) return "amount exceeds remaining";
        // Negative availability counts as zero, so any positive amount fails against it.
        if (submittedAmount > Math.max(0L, availableServerSide)) return "insufficient availability";
        return null;
    }

    /** Overflow-safe add, saturating at {@link Integer#MAX_VALUE}. */
    static long saturatingAdd(long total, int add) {
        if (add <= 0) return total;
        // Zero and negative adds leave the total unchanged. For example, 2147483640 + 10 caps at
        // 2147483647 instead of wrapping negative.
        return total > Integer.MAX_VALUE - add ? Integer.MAX_VALUE : total + add;
    }

    /**
     * One inventory slot considered for paying a line.
     *
     * @param index  inventory index of the slot
     * @param itemId registry id of the stack in the slot
     * @param count  stack size
     * @param tagged whether the stack carries reserved lucky-run metadata; tagged stacks are never
     *               consumed for payment
     */
    record Slot(int index, String itemId, int count, boolean tagged) {}

    /** Total untagged items equal to {@code itemId}, saturating instead of overflowing. */
    static long available(List<Slot> slots, String itemId) {
        long total = 0;
        for (Slot s : slots) {
            if (!s.tagged() && s.count() > 0 && itemId.equals(s.itemId())) {
                total = saturatingAdd(total, s.count());
            }
        }
        return total;
    }

    /**
     * Plan the exact removals that pay {@code requestedAmount} of {@code itemId}, in slot order, from
     * untagged slots only. Returns the plan, or {@code null} when it cannot total exactly
     * {@code requestedAmount}.
     */
    static List<RunState.Removal> plan(List<Slot> slots, String itemId, int requestedAmount) {
        if (requestedAmount <= 0) return null;
        int remaining = requestedAmount;
        List<RunState.Removal> plan = new ArrayList<>();
        for (Slot s : slots) {
            if (remaining <= 0) break;
            if (s.tagged() || s.count() <= 0 || !itemId.equals(s.itemId())) continue;
            // Slots are drained in list order. For example, untagged slots of 5 and 10 with a
            // request of 8 give removals of 5, then 3.
            int take = Math.min(remaining, s.count());
            plan.add(new RunState.Removal(s.index(), take, itemId));
            remaining -= take;
        }
        // A partial plan is discarded, so a shortfall yields no removals at all.
        return remaining == 0 ? plan : null;
    }

    /** Outcome of applying a committed partial payment to the manager state. */
    record CommitResult(boolean recoveryGranted, int amount, int deposited, int required,
                        int remaining) {}

    /**
     * Apply one committed partial payment to {@code state}. Always retires the pending intent and records
     * the transaction id. When the committed amount fills the offer it also grants a recovery (rollover to
     * a fresh offer) and clears all deposits; otherwise it only deposits.
     */
    static CommitResult applyCommit(RunState state, UUID txnId,
                                    Supplier<RunState.Offer> nextOffer) {
        RunState.PendingTxn p = state.pendingTxn;
        // A missing or mismatched transaction id throws before any field of the state is written.
        if (p == null || txnId == null || !txnId.equals(p.txnId)) {
            throw new IllegalStateException("no matching pending intent for commit");
        }
        state.validateForPersistence();
        RunState.Line line = state.currentOffer.lines.get(p.lineIdx);
        // For example, expectedDeposited 3 plus amount 2 on a line of count 5 gives 5, which fills
        // the line exactly.
        long after = (long) p.expectedDeposited + p.amount;
        if (after > line.count || after > Integer.MAX_VALUE) {
            throw new IllegalStateException("pending contribution overflows line");
        }
        state.setLineDeposit(p.lineIdx, (int) after);
        state.addCommittedTxn(txnId);
        // Rollover needs every line paid, not just the line this commit touched.
        boolean rollover = state.allLinesPaid();
        if (rollover) {
            state.recoveries++;
            RunState.Offer fresh = nextOffer.get();
            if (fresh == null) {
                throw new IllegalStateException("next offer generation failed");
            }
            state.currentOffer = fresh;
            state.resetLineDeposits();
        }
        state.pendingTxn = null;                          // retire the pending intent in the same mutation
        state.validateForPersistence();
        // The values come from the line captured before rollover, so they describe the paid line
        // even after currentOffer has been replaced.
        return new CommitResult(rollover, p.amount, (int) after, line.count, line.count - (int) after);
    }
}
