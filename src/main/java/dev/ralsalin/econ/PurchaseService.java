/*
 * Takes payment for a life-exchange line by debiting exact inventory slots, with a
 * pending-transaction record in the run state guarding every step. A player payment runs in this
 * order: validate, persist a PREPARED record with its slot plan, debit, write a receipt into the
 * player, save and verify that receipt on disk, then commit, refund or lock by the verdict. The
 * single pendingTxn slot in RunState is the state shared by every path: while it is set, validate
 * and claimBonus refuse new exchanges. Startup recovery, operator unlock and player login each
 * re-read that record and the receipt to finish, abort or keep quarantining a transaction that was
 * left open. Offer rerolls, bonus-life claims and synthetic test commits use the same manager
 * mutations but never touch inventory.
 */
package dev.ralsalin.econ;

import com.mojang.logging.LogUtils;

import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.lives.RunLifecycle;
import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.offer.MaterialPool;
import dev.ralsalin.offer.OfferGenerator;
import dev.ralsalin.quests.QuestPresentation;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;
import dev.ralsalin.util.CrashPoints;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;

import org.slf4j.Logger;

/**
 * The transactional life exchange.
 *
 * <p>It follows this ordering:</p>
 * <ol>
 *   <li>validate and persist the prepared transaction together with the exact
 *       slot plan;</li>
 *   <li>debit those slots only (the slot IDs must still hold the intended items);</li>
 *   <li>save the player file and <em>verify</em> the receipt on disk (the save
 *       event is logged for diagnosis only);</li>
 *   <li>commit the transaction.</li>
 * </ol>
 *
 * <p>A crash anywhere between steps 2 and 4 is recovered by {@link #startupRecovery}
 * and {@link #onLoginHousekeeping(ServerPlayer)}.</p>
 */
public final class PurchaseService {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Slots 0 to 35 form the main area scanned for payment; paySlots lists them by index.
     */
    private static final int MAIN_INVENTORY_SLOTS = 36;
    /**
     * Appended by paySlots after the 36 main slots, giving 37 payable slots; indices 36 to 39 are
     * never scanned.
     */
    private static final int OFFHAND_SLOT = 40;

    /**
     * No instances: every entry point is static.
     */
    private PurchaseService() { }

    /** Outcome of a purchase attempt, with a chat-ready message. */
    public record Result(boolean ok, String message) {
        /**
         * ok and no differ only in the flag; validate returns ok with an empty message purely as a
         * pass signal.
         */
        public static Result ok(String message) { return new Result(true, message); }
        public static Result no(String message) { return new Result(false, message); }
    }

    // --- partial payment ---------------------------------------------------

    /**
     * Pay an exact amount toward one requirement line. Re-validates item, amount,
     * deposited progress and recoveries, plans exact slot removals, and persists
     * the intent before the first slot changes.
     */
    public static Result payLine(ServerPlayer player, UUID runId, UUID offerId,
                                 int lineIdx, String itemId, int requestedAmount,
                                 int expectedDeposited, int expectedRecoveries) {
        // Each precondition returns Result.no instead of throwing, so a rejected request leaves
        // inventory and run state untouched.
        MinecraftServer server = player.m_20194_();
        if (server == null) return Result.no("No server.");
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return Result.no("The run state is not loaded.");

        // Passing expectedRecoveries makes a payment from a stale view fail if a recovery
        // committed since the client last synced; validate also refuses while any pendingTxn
        // exists, so at most one payment can be in flight.
        Result guard = validate(server, mgr, player, runId, offerId, expectedRecoveries);
        if (!guard.ok()) return guard;

        // validate has already ensured currentOffer is non-null with at least one line, so
        // indexing offer.lines is safe after the range check below.
        RunState state = mgr.state();
        RunState.Offer offer = state.currentOffer;
        // Rejects both negative and too-large indices, e.g. lineIdx 3 on a three-line offer.
        if (lineIdx < 0 || lineIdx >= offer.lines.size())
            return Result.no("That requirement line does not exist any more.");
        if (state.isLinePaid(lineIdx))
            return Result.no("That line has already been paid.");

        RunState.Line line = offer.lines.get(lineIdx);
        // A client item id that differs from the line's id means the offer changed under the
        // player, so it gets the generic out-of-date reply.
        if (itemId == null || !line.itemId.equals(itemId))
            return outOfDate();

        // A null from either the parse or the registry lookup leads to the same rejection below.
        ResourceLocation rl = ResourceLocation.m_135820_(line.itemId);
        Item item = rl == null ? null : BuiltInRegistries.f_257033_.m_7745_(rl);
        if (item == null)
            return Result.no("The requested item (" + line.itemId
                    + ") does not exist in this installation.");

        // Snapshot, availability, request check and plan all come from one pass over the payable
        // slots taken before any state write; applyRemovals re-checks those slots because the
        // inventory can change before the debit.
        List<PartialPaymentRules.Slot> slots = snapshotPaySlots(player);
        long available = PartialPaymentRules.available(slots, line.itemId);
        // requestError weighs the line's required count, the server-side deposit, what the player
        // holds, the requested amount and the client's expected deposit; any error is reported
        // only as out of date.
        String requestError = PartialPaymentRules.requestError(line.count,
                state.lineDeposit(lineIdx), available, requestedAmount, expectedDeposited);
        if (requestError != null) return outOfDate();
        // The plan is a list of exact slot, count and item removals; a null plan means the request
        // cannot be covered and is treated like a stale request.
        List<RunState.Removal> plan = PartialPaymentRules.plan(
                slots, line.itemId, requestedAmount);
        if (plan == null) return outOfDate();

        // This id ties the pending record in run state to the receipt written into the player;
        // recovery and login housekeeping match the two by it.
        UUID txnId = UUID.randomUUID();
        long now = System.currentTimeMillis();

        // Persist the prepared transaction before the first item is touched.
        try {
            // The PREPARED record, with every planned removal, must be written before any slot is
            // touched, so a crash after the debit always leaves a record to match against the
            // player's file; if this write throws, the method returns before applyRemovals and
            // nothing is taken.
            mgr.mutate("txn " + txnId + " PREPARED line=" + lineIdx + " offer="
                    + offer.offerId + " player=" + player.m_36316_().getName(), s -> {
                RunState.PendingTxn txn = new RunState.PendingTxn();
                txn.txnId = txnId;
                txn.playerUuid = player.m_20148_();
                txn.runId = s.runId;
                txn.offerId = offer.offerId;
                txn.lineIdx = lineIdx;
                txn.itemId = line.itemId;
                txn.amount = requestedAmount;
                txn.expectedDeposited = expectedDeposited;
                txn.phase = "PREPARED";
                txn.createdAt = now;
                txn.plannedRemovals.addAll(plan);
                s.pendingTxn = txn;
            });
        } catch (RuntimeException e) {
            return Result.no("The run state could not be written; nothing was taken. "
                    + "The run is now locked.");
        }

        // Named checkpoint between the intent write and the debit; each maybeHalt call marks one
        // boundary of the ordering this class follows.
        CrashPoints.maybeHalt("AFTER_PENDING_WRITE");

        // applyRemovals debits every planned slot or none, so on false the inventory is unchanged
        // and only the PREPARED record has to go; the txnId check keeps this from clearing any
        // other transaction's record.
        if (!applyRemovals(player, plan)) {
            try {
                mgr.mutate("txn " + txnId + " ABORTED (inventory changed before debit)", s -> {
                    if (s.pendingTxn != null && txnId.equals(s.pendingTxn.txnId)) {
                        s.pendingTxn = null;
                    }
                });
            } catch (RuntimeException e) {
                return Result.no("Your inventory changed and the abort could not be written. "
                        + "Nothing was taken; the run is locked.");
            }
            // Resync the buyer so their client shows the current offer before the out-of-date
            // reply.
            RalsaLinNet.syncTo(player);
            return outOfDate();
        }
        // Written right after the debit, this receipt is what verifyOnDisk looks for in the saved
        // player file and what onLoginHousekeeping reads back.
        ReceiptIo.writeInMemory(player, txnId, mgr.state().runId);
        player.f_36095_.m_38946_();

        CrashPoints.maybeHalt("AFTER_ITEMS_REMOVED");

        // Only a record still carrying this txnId is advanced, so a record already cleared or
        // replaced is left alone.
        try {
            mgr.mutate("txn " + txnId + " DEBITED", s -> {
                if (s.pendingTxn != null && txnId.equals(s.pendingTxn.txnId)) {
                    s.pendingTxn.phase = "DEBITED";
                }
            });
        } catch (RuntimeException e) {
            // The items are gone in memory but the DEBITED marker was not written.
            // Do not abort: recovery classifies this from the receipt exactly like
            // a crash at the same point (complete on MATCH, abort on ABSENT).
            LOGGER.error("[ralsalin] Could not record the DEBITED phase for txn {}; "
                    + "items are already removed in memory. Startup recovery will "
                    + "classify this from the receipt.", txnId, e);
        }

        // mayRetry is true on this first call only, so a payment gets at most two save-and-verify
        // rounds.
        return saveAndClassify(server, mgr, player, txnId, plan, true);
    }

    /**
     * Shared reply for stale or unplannable requests; it is only returned on paths where no slot
     * was debited, since its text says nothing was taken.
     */
    private static Result outOfDate() {
        return Result.no("That contribution is out of date; no items were taken. "
                + "The offer has been refreshed.");
    }

    /**
     * Save, verify on disk, then branch deterministically. {@code mayRetry} allows
     * one more save and verify after an ambiguous verdict.
     */
    private static Result saveAndClassify(MinecraftServer server, RunStateManager mgr,
                                          ServerPlayer player, UUID txnId,
                                          List<RunState.Removal> plan, boolean mayRetry) {
        // The watcher is armed before the save and read right after it; its result and the save
        // route are only logged, and the branch below depends solely on the disk verdict.
        SaveToFileWatcher.arm(player.m_20148_());
        PlayerDataAccess.SaveRoute route = PlayerDataAccess.save(server, player);
        boolean eventFired = SaveToFileWatcher.fired(player.m_20148_());
        CrashPoints.maybeHalt("AFTER_PLAYER_SAVE");

        // The current run id is passed with the txnId so the disk check is tied to this run as
        // well as this transaction.
        UUID runId = mgr.state().runId;
        ReceiptIo.Verdict verdict = ReceiptIo.verifyOnDisk(server, player.m_20148_(), txnId, runId);
        LOGGER.info("[ralsalin] txn {} save route={} SaveToFile={} (diagnostic only) "
                + "receipt verdict={}", txnId, route, eventFired, verdict);

        // MATCH commits, ABSENT refunds and drops the intent, and any other verdict is retried
        // once or locked.
        switch (verdict) {
            case MATCH -> { return commit(server, mgr, player, txnId, false); }
            case ABSENT -> {
                // On ABSENT the saved file holds no receipt, so the payment is undone in memory
                // first: items refunded from the plan, receipt removed, then the pending record
                // cleared.
                refundInMemory(player, plan);
                ReceiptIo.clearInMemory(player);
                player.f_36095_.m_38946_();
                try {
                    mgr.mutate("txn " + txnId + " ABORTED (receipt provably absent "
                            + "on disk; refunded)", s -> {
                        if (s.pendingTxn != null && txnId.equals(s.pendingTxn.txnId)) {
                            s.pendingTxn = null;
                        }
                    });
                } catch (RuntimeException e) {
                    LOGGER.error("[ralsalin] Refund written to memory but run.dat could "
                            + "not be cleared for txn {}; the manager is fail-closed.",
                            txnId, e);
                    return Result.no("Your items were returned, but the run state could "
                            + "not be written. The run is locked; tell an operator.");
                }
                RalsaLinNet.syncTo(player);
                return Result.no("The payment could not be saved to disk, so nothing was "
                        + "taken. Your items are back. Please try again.");
            }
            default -> {
                // The retry runs only on the first pass and only when the configured value is
                // positive; the value itself is not used as a count, so a setting of 3 still
                // yields a single retry.
                if (mayRetry && RalsaLinConfig.TXN_VERIFY_RETRIES.get() > 0) {
                    LOGGER.warn("[ralsalin] txn {} verification was ambiguous ({}); "
                            + "retrying save+verify once.", txnId, verdict);
                    try {
                        // Bumping retryCount is bookkeeping only; a failed write is swallowed so
                        // the second save still runs.
                        mgr.mutate("txn " + txnId + " retry 1 after verdict " + verdict,
                                s -> { if (s.pendingTxn != null
                                        && txnId.equals(s.pendingTxn.txnId)) s.pendingTxn.retryCount++; });
                    } catch (RuntimeException ignored) { /* attempt is secondary */ }
                    // Second attempt with mayRetry false, so an ambiguous verdict there falls
                    // through to lockTransaction.
                    return saveAndClassify(server, mgr, player, txnId, plan, false);
                }
                // Items stay removed and no life is granted; the locked pendingTxn makes validate
                // reject every later payment and reroll until unlock or startup recovery resolves
                // it.
                lockTransaction(mgr, txnId, verdict);
                player.m_213846_(Component.m_237113_(
                        "[Lucky World] Your payment is PENDING VERIFICATION. Your items "
                                + "are held and no life has been granted. Do not log out: an "
                                + "operator must run /ralsalin status and /ralsalin unlock, "
                                + "or the next server start will resolve it from your player file."));
                // Every player is synced, not only the buyer, since the quarantine blocks
                // everyone's exchanges.
                RalsaLinNet.syncAll(server);
                return Result.no("Payment pending verification (the server could not confirm the "
                        + "write). No life was granted and nothing else can be purchased until "
                        + "this is resolved.");
            }
        }
    }

    /**
     * Could not verify disk either way. Commit nothing, keep the items removed
     * in memory, keep the intent, and quarantine all exchanges until an unlock
     * or startup recovery resolves it.
     */
    private static void lockTransaction(RunStateManager mgr, UUID txnId,
                                        ReceiptIo.Verdict verdict) {
        LOGGER.error("[ralsalin] ***** txn {} is LOCKED after an ambiguous player save "
                + "({}). Items stay removed in memory, no life was granted, and all "
                + "purchases are quarantined. Resolve with /ralsalin unlock after "
                + "checking playerdata. *****", txnId, verdict);
        try {
            // The phase is forced to DEBITED even if the earlier DEBITED write failed, so the
            // stored record agrees with the removed items.
            mgr.mutate("txn " + txnId + " LOCKED (verdict " + verdict + ")", s -> {
                if (s.pendingTxn != null && txnId.equals(s.pendingTxn.txnId)) {
                    s.pendingTxn.locked = true;
                    // The items are already out of memory, so this is a debited txn.
                    s.pendingTxn.phase = "DEBITED";
                }
            });
        } catch (RuntimeException e) {
            // If this also fails the record keeps its earlier phase and unlocked flag, yet it
            // still exists, so validate keeps refusing new exchanges as in flight.
            LOGGER.error("[ralsalin] Could not even record the lock for txn {}.", txnId, e);
        }
    }

    /**
     * Commit a verified receipt. With {@code failClosedRecovery} the transition goes
     * through the recovery write and throws if it does not resolve.
     */
    private static Result commit(MinecraftServer server, RunStateManager mgr,
                                 @Nullable ServerPlayer player, UUID txnId,
                                 boolean failClosedRecovery) {
        // Pool, seed and the life count before commit are gathered outside the mutation, so the
        // transition lambda only reads and writes RunState.
        MaterialPool pool = Economy.pool(server);
        int before = LuckyTweaksBridge.remaining(server);
        long seed = OfferGenerator.newSeed();
        // One-element array lets the lambda hand its CommitResult back out of the mutation.
        PartialPaymentRules.CommitResult[] committed = new PartialPaymentRules.CommitResult[1];

        // applyCommit gets a supplier for the next offer, built at the current index plus one, and
        // decides itself whether to call it.
        Consumer<RunState> transition = s -> committed[0] = PartialPaymentRules.applyCommit(
                s,
                txnId,
                () -> OfferGenerator.generate(s.runId, s.currentOffer.index + 1, seed,
                        pool, s.stageFlags));
        // Unlock-route recovery must resolve through applyVerifiedRecovery; any other outcome
        // becomes an exception, which recoverPending catches and reports as FAILED.
        if (failClosedRecovery) {
            RecoveryResult recovered = applyVerifiedRecovery(
                    mgr, ReceiptIo.Verdict.MATCH, txnId, transition, true);
            if (recovered != RecoveryResult.RESOLVED) {
                throw new RunStateManager.RunStatePersistException(
                        "durable MATCH recovery did not resolve: " + recovered, null);
            }
        } else {
            // Normal path: a plain mutation whose exception, if any, propagates to the caller.
            mgr.mutate("txn " + txnId + " COMMITTED", transition);
        }

        CrashPoints.maybeHalt("AFTER_COMMIT_WRITE");

        // player is null when recovery commits for an offline buyer; their receipt then stays in
        // the player file for onLoginHousekeeping to find on a later login.
        if (player != null) {
            ReceiptIo.clearInMemory(player);
            player.f_36095_.m_38946_();
        }
        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);

        // State is re-read after the mutation so messages use the new recovery total and the newly
        // generated offer.
        RunState state = mgr.state();
        // before was read ahead of the commit, so a granted recovery should raise the remaining
        // count by exactly one; e.g. 2 before and 2 after logs the warning, but the commit stands.
        if (committed[0].recoveryGranted()) {
            int after = LuckyTweaksBridge.remaining(server);
            if (after != before + 1) {
                LOGGER.warn("[ralsalin] Recovery {} committed but remaining went {} -> {} "
                        + "(expected +1). LuckyTweaks' used counter is {} against an allowance "
                        + "of {} \u2014 the used-counter overshoot is swallowing the "
                        + "life; /ralsalin continue repairs it with an absolute setUsed.",
                        state.recoveries, before, after,
                        LuckyTweaksBridge.usedCounter(server), LuckyTweaksBridge.max(server));
            }
            RunLifecycle.announce(server, "A shared life was recovered (total recoveries: "
                    + state.recoveries + "). Next requirement: "
                    + Economy.describe(state.currentOffer));
            return Result.ok("Contributed " + committed[0].amount()
                    + ". Life recovered. The next offer is ready.");
        }
        // remaining 0 reports the line complete, e.g. 64/64; otherwise progress such as 40/64 with
        // 24 remaining.
        if (committed[0].remaining() == 0) {
            return Result.ok("Contributed " + committed[0].amount() + ". Line complete ("
                    + committed[0].deposited() + "/" + committed[0].required() + ").");
        }
        return Result.ok("Contributed " + committed[0].amount() + ". Line progress: "
                + committed[0].deposited() + "/" + committed[0].required()
                + " (" + committed[0].remaining() + " remaining).");
    }

    private static int unpaidLineCount(RunState state) {
        if (state.currentOffer == null) return 0;
        int n = 0;
        for (int i = 0; i < state.currentOffer.lines.size(); i++) {
            if (!state.isLinePaid(i)) n++;
        }
        return n;
    }

    // --- reroll ------------------------------------------------------------

    public static Result reroll(ServerPlayer player, UUID runId, UUID offerId) {
        // Reroll shares validate with payment but passes -1, so the recovery count is not
        // compared; runId and offerId still are.
        MinecraftServer server = player.m_20194_();
        if (server == null) return Result.no("No server.");
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return Result.no("The run state is not loaded.");
        Result guard = validate(server, mgr, player, runId, offerId, -1);
        if (!guard.ok()) return guard;

        RunState state = mgr.state();
        // A reroll replaces the lines and resets deposits, so it is refused once any line has a
        // contribution.
        if (state.anyLinePaid()) {
            return Result.no("This offer already has a contribution; "
                    + "rerolling is no longer possible.");
        }
        if (state.currentOffer.rerollUsed) {
            return Result.no("The free reroll for this offer has already been used.");
        }

        // The current index is captured and reused, so the new offer replaces the current one at
        // the same position instead of advancing.
        MaterialPool pool = Economy.pool(server);
        int index = state.currentOffer.index;
        long seed = OfferGenerator.newSeed();
        mgr.mutate("offer rerolled index=" + index + " by "
                + player.m_36316_().getName(), s -> {
            RunState.Offer fresh = OfferGenerator.generate(s.runId, index, seed,
                    pool, s.stageFlags);
            // Marking the fresh offer as rerolled carries the one-reroll limit over to the
            // replacement; deposits are reset because they belonged to the old lines.
            fresh.rerollUsed = true;
            s.currentOffer = fresh;
            s.resetLineDeposits();
        });
        RalsaLinNet.syncAll(server);
        RunLifecycle.announce(server, "The life-exchange requirement was rerolled: "
                + Economy.describe(mgr.state().currentOffer));
        return Result.ok("Rerolled: " + Economy.describe(mgr.state().currentOffer));
    }

    // --- bonus life ----------------------------------------------------------

    public static Result claimBonus(ServerPlayer player, UUID runId) {
        // Bonus claims do their own checks instead of validate: no inventory is touched, so the
        // connection, alive and offer checks are absent, but lock, active state and pending
        // transaction are still checked.
        MinecraftServer server = player.m_20194_();
        if (server == null) return Result.no("No server.");
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return Result.no("The run state is not loaded.");
        if (!RalsaLinConfig.BONUS_ENABLED.get())
            return Result.no("The bonus life is disabled on this server.");
        if (mgr.isLocked()) return Result.no("The run is LOCKED; an operator must resolve it first.");

        RunState state = mgr.state();
        if (state.state != RunState.State.ACTIVE) {
            return Result.no("The run is " + state.state + "; bonus lives can only be "
                    + "claimed while it is active.");
        }
        if (state.pendingTxn != null) return Result.no("Another life-exchange "
                + "transaction is still pending.");
        if (runId != null && !runId.equals(state.runId))
            return Result.no("Stale run id; reopen the quest book.");
        // Two gates: having contributed to the run, then being on the roster, not an observer and
        // meeting the quest prerequisite.
        if (!state.contributors.contains(player.m_20148_()))
            return Result.no("Only participants can claim the bonus life.");
        if (!state.roster.contains(player.m_20148_())
                || RunLifecycle.isObserver(state, player)
                || !QuestPresentation.bonusPrerequisiteMet(player)) {
            return Result.no("Complete Eight Gold and a Dropper as a survivor before "
                    + "claiming this life.");
        }
        // Claim key is the fixed string team in team mode, so one claim covers the run; otherwise
        // the player's UUID, so each player claims once.
        boolean team = RalsaLinConfig.teamBonus();
        String claimId = team ? "team" : player.m_20148_().toString();
        if (state.hasBonusClaim(claimId)) return Result.no(team
            ? "The team bonus life has already been claimed for this run."
            : "You have already claimed your bonus life for this run.");

        // The claim record and the bonusLives increment are written together in one mutation.
        mgr.mutate("bonus life claimed by " + player.m_36316_().getName()
                + " (mode=" + (team ? "team" : "per_player") + ")", s -> {
            s.bonusLives++;
            s.bonusClaims.add(new RunState.BonusClaim(player.m_20148_(), claimId));
        });
        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);
        RunLifecycle.announce(server, player.m_36316_().getName()
                + " claimed a bonus life.");
        return Result.ok("Bonus life granted.");
    }

    // --- shared validation -------------------------------------------------

    /**
     * {@code expectedRecoveries} lets a caller holding client-side state detect
     * an intervening commit; a negative value skips that check.
     */
    private static Result validate(MinecraftServer server, RunStateManager mgr,
                                   ServerPlayer player, UUID runId, UUID offerId,
                                   int expectedRecoveries) {
        // Run-wide checks come first (lock, run state, won, pending transaction), then player
        // checks, then the request's run, offer and recovery fields.
        if (mgr.isLocked()) {
            return Result.no("The run is LOCKED; an operator must resolve it before "
                    + "any exchange.");
        }
        RunState state = mgr.state();
        if (state.state != RunState.State.ACTIVE) {
            return Result.no("The run is " + state.state + "; life exchanges are closed.");
        }
        if (state.won && !RalsaLinConfig.ALLOW_PURCHASE_WHILE_WON.get()) {
            return Result.no("The dragon is already dead; life exchanges are closed "
                    + "for this run.");
        }
        // A locked record and an in-flight one both block; only the message differs.
        if (state.pendingTxn != null) {
            return Result.no(state.pendingTxn.locked
                    ? "A previous payment is awaiting operator verification; "
                            + "purchases are quarantined."
                    : "Another payment is already in flight; try again in a moment.");
        }
        // FakePlayer instances skip this identity check; a real player must be the same object the
        // player list returns for their UUID, so a reference kept from an earlier session fails.
        if (!(player instanceof FakePlayer)
                && server.m_6846_().m_11259_(player.m_20148_()) != player) {
            return Result.no("You are no longer connected.");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return Result.no("You must be alive and not spectating to pay.");
        }
        if (!state.roster.contains(player.m_20148_())) {
            return Result.no("Only roster members can use the life exchange.");
        }
        // A null runId or offerId from the caller skips that comparison.
        if (runId != null && !runId.equals(state.runId)) {
            return Result.no("Stale run id; reopen the quest book.");
        }
        if (state.currentOffer == null || state.currentOffer.lines.isEmpty()) {
            return Result.no("There is no life-exchange offer right now.");
        }
        if (offerId != null && !offerId.equals(state.currentOffer.offerId)) {
            return Result.no("That offer is out of date; reopen the quest book.");
        }
        // Example: a client that saw 3 recoveries while state holds 4 is rejected; -1 skips the
        // check.
        if (expectedRecoveries >= 0 && expectedRecoveries != state.recoveries) {
            return Result.no("Your view is out of date (recoveries " + expectedRecoveries
                    + " vs " + state.recoveries + "); reopen the quest book.");
        }
        return Result.ok("");
    }

    // --- inventory operations ---------------------------------------------

    private static List<PartialPaymentRules.Slot> snapshotPaySlots(ServerPlayer player) {
        // One Slot per payable index, empty stacks included with an empty id and count 0; the last
        // flag marks stacks carrying tag data.
        Inventory inv = player.m_150109_();
        List<PartialPaymentRules.Slot> slots = new ArrayList<>();
        for (int slot : paySlots()) {
            ItemStack stack = inv.m_8020_(slot);
            ResourceLocation key = stack.m_41619_() ? null
                    : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            slots.add(new PartialPaymentRules.Slot(slot,
                    key == null ? "" : key.toString(),
                    stack.m_41619_() ? 0 : stack.m_41613_(),
                    !stack.m_41619_() && stack.m_41782_()));
        }
        return slots;
    }

    /** Current full contribution a player can make for an uncompleted line. */
    public static int suggestedContribution(ServerPlayer player, String itemId, int remaining) {
        // Returns 0 for an unknown item or a non-positive remaining; otherwise the smaller of
        // remaining and what the player holds, e.g. 64 needed and 40 held gives 40.
        ResourceLocation key = ResourceLocation.m_135820_(itemId);
        Item item = key == null ? null : BuiltInRegistries.f_257033_.m_7745_(key);
        if (item == null || remaining <= 0) return 0;
        return (int) Math.min(remaining,
                PartialPaymentRules.available(snapshotPaySlots(player), itemId));
    }

    /** Inventory slots eligible for payment: main inventory and the offhand. */
    private static int[] paySlots() {
        // 37 entries: indices 0 to 35, then 40 at position 36.
        int[] slots = new int[MAIN_INVENTORY_SLOTS + 1];
        for (int i = 0; i < MAIN_INVENTORY_SLOTS; i++) slots[i] = i;
        slots[MAIN_INVENTORY_SLOTS] = OFFHAND_SLOT;
        return slots;
    }

    /** Per-slot {@code (slot,count,itemId)}: abort on mismatch or on a stack carrying NBT. */
    private static boolean applyRemovals(ServerPlayer player, List<RunState.Removal> plan) {
        Inventory inv = player.m_150109_();
        // The first pass only checks and the second only removes, so one bad slot aborts before
        // any stack shrinks; e.g. a plan of slot 2 x10 and slot 7 x5 with slot 7 now holding 3
        // removes nothing.
        for (RunState.Removal r : plan) {
            ItemStack stack = inv.m_8020_(r.slot);
            ResourceLocation key = stack.m_41619_() ? null
                    : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            // A slot fails if it is empty, carries tag data, holds fewer than planned or holds a
            // different item id.
            if (stack.m_41619_() || stack.m_41782_() || stack.m_41613_() < r.count
                    || key == null || !r.itemId.equals(key.toString())) {
                return false;
            }
        }
        for (RunState.Removal r : plan) {
            ItemStack stack = inv.m_8020_(r.slot);
            stack.m_41774_(r.count);
            // An emptied stack is written back to its slot explicitly.
            if (stack.m_41619_()) inv.m_6836_(r.slot, ItemStack.f_41583_);
        }
        return true;
    }

    /** Return payments held in memory; whatever does not fit is dropped at the player. */
    private static void refundInMemory(ServerPlayer player, List<RunState.Removal> plan) {
        // Refunds are fresh stacks built from the plan's ids and counts; since applyRemovals only
        // debits tag-free stacks, no per-stack data had to be kept, and ids that no longer resolve
        // are skipped.
        for (RunState.Removal r : plan) {
            ResourceLocation rl = ResourceLocation.m_135820_(r.itemId);
            Item item = rl == null ? null : BuiltInRegistries.f_257033_.m_7745_(rl);
            if (item == null) continue;
            ItemStack give = new ItemStack(item, r.count);
            if (!player.m_150109_().m_36054_(give) && !give.m_41619_()) {
                player.m_36176_(give, false);
            }
        }
    }

    // --- recovery ----------------------------------------------------------

    public enum RecoveryResult { NONE, RESOLVED, BLOCKED, FAILED }

    /** Recovery policy for a pending transaction found at startup or unlock. */
    enum PendingRecoveryDecision { COMMIT, ABORT_OFFLINE, RETAIN_QUARANTINE }

    /**
     * MATCH commits whether or not the buyer is online; ABSENT aborts only for an offline buyer,
     * since an online buyer's inventory in memory may still lack the debited items; ABSENT online
     * and every other verdict are quarantined.
     */
    static PendingRecoveryDecision pendingRecoveryDecision(
            ReceiptIo.Verdict verdict, boolean buyerOnline) {
        if (verdict == ReceiptIo.Verdict.MATCH) return PendingRecoveryDecision.COMMIT;
        if (verdict == ReceiptIo.Verdict.ABSENT && !buyerOnline) {
            return PendingRecoveryDecision.ABORT_OFFLINE;
        }
        // Everything else needs an operator to reconcile the in-memory debit.
        return PendingRecoveryDecision.RETAIN_QUARANTINE;
    }

    /** Startup route: recovery writes use the ordinary mutation. */
    public static RecoveryResult startupRecovery(MinecraftServer server) {
        return recoverPending(server, false);
    }

    /** Unlock route: recovery writes go through the pending-recovery mutation. */
    public static RecoveryResult recoverPendingForUnlock(MinecraftServer server) {
        return recoverPending(server, true);
    }

    /**
     * The two public routes differ only in which mutation carries the recovery writes;
     * unlockRecovery is passed down to commit, applyVerifiedRecovery and retainPendingRecovery.
     */
    private static RecoveryResult recoverPending(MinecraftServer server, boolean unlockRecovery) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return RecoveryResult.NONE;
        RunState state = mgr.state();
        RunState.PendingTxn txn = state.pendingTxn;
        if (txn == null) return RecoveryResult.NONE;

        // A record failing pendingIntentError or lacking its ids is left exactly as stored and
        // reported BLOCKED, without reading the player file or writing state.
        String invalid = state.pendingIntentError();
        if (invalid != null || txn.txnId == null || txn.playerUuid == null) {
            LOGGER.error("[ralsalin] Refusing pending recovery: {}",
                    invalid != null ? invalid : "missing transaction ids");
            return RecoveryResult.BLOCKED;
        }
        ReceiptIo.Verdict verdict =
                ReceiptIo.verifyOnDisk(server, txn.playerUuid, txn.txnId, state.runId);
        // Online means the player list returns an entry for the buyer's UUID.
        boolean buyerOnline = server.m_6846_().m_11259_(txn.playerUuid) != null;
        PendingRecoveryDecision decision = pendingRecoveryDecision(verdict, buyerOnline);
        LOGGER.warn("[ralsalin] Startup recovery for pending txn {} (phase {}, locked {}): "
                + "receipt verdict {}.", txn.txnId, txn.phase, txn.locked, verdict);

        switch (decision) {
            case COMMIT -> {
                LOGGER.warn("[ralsalin] Receipt present on disk: completing txn {} exactly "
                        + "once.", txn.txnId);
                try {
                    // The buyer's current player object, or null when offline, is passed so a
                    // logged-in buyer has the receipt removed in memory.
                    commit(server, mgr,
                            server.m_6846_().m_11259_(txn.playerUuid),
                            txn.txnId, unlockRecovery);
                    return RecoveryResult.RESOLVED;
                } catch (RuntimeException e) {
                    LOGGER.error("[ralsalin] Durable MATCH recovery failed for txn {}.",
                            txn.txnId, e);
                    return RecoveryResult.FAILED;
                }
            }
            case ABORT_OFFLINE -> {
                // No match transition is passed because the verdict here is ABSENT, which
                // applyVerifiedRecovery handles by dropping the record; nothing is refunded
                // because the saved file never lost the items.
                UUID id = txn.txnId;
                RecoveryResult result =
                        applyVerifiedRecovery(mgr, verdict, id, null, unlockRecovery);
                if (result != RecoveryResult.RESOLVED) return result;
                LOGGER.warn("[ralsalin] Aborted txn {}: the buyer's file holds no receipt, so "
                        + "the items were never debited on disk. Nothing was lost or duplicated.", id);
                return RecoveryResult.RESOLVED;
            }
            case RETAIN_QUARANTINE -> {
                UUID id = txn.txnId;
                // The last argument only picks the logged reason; the stored change is the same
                // locked flag either way.
                RecoveryResult result = retainPendingRecovery(
                        mgr, verdict, id, unlockRecovery,
                        buyerOnline && verdict == ReceiptIo.Verdict.ABSENT);
                // BLOCKED, the usual outcome, also logs the operator notice; only a failed write
                // skips it.
                if (result == RecoveryResult.FAILED) return result;
                LOGGER.error("[ralsalin] ***** Pending txn {} cannot be safely reconciled "
                        + "({}; buyer online={}). The run keeps the locked transaction: no "
                        + "life granted, no refund, purchases quarantined. An operator must "
                        + "inspect playerdata/{}.dat and then run /ralsalin unlock. *****",
                        id, verdict, buyerOnline, txn.playerUuid);
                return result;
            }
            default -> throw new IllegalStateException("unreachable pending recovery decision");
        }
    }

    /** Persist the pending transaction as locked and report BLOCKED. */
    static RecoveryResult retainPendingRecovery(RunStateManager mgr,
                                                ReceiptIo.Verdict verdict, UUID txnId,
                                                boolean unlockRecovery,
                                                boolean onlineAbsent) {
        String reason = onlineAbsent
                ? "online buyer state is unreconciled after ABSENT disk receipt"
                : "receipt verdict " + verdict;
        try {
            // The same locked-flag change goes through whichever mutation the route uses; a thrown
            // write is reported FAILED so callers can tell a stored quarantine from an unstored
            // one.
            Consumer<RunState> change = s -> s.pendingTxn.locked = true;
            if (unlockRecovery) {
                mgr.mutateForPendingRecovery("recovery: txn " + txnId + " stays LOCKED ("
                        + reason + ")", txnId, change);
            } else {
                mgr.mutate("recovery: txn " + txnId + " stays LOCKED (" + reason + ")", change);
            }
            return RecoveryResult.BLOCKED;
        } catch (RuntimeException e) {
            LOGGER.error("[ralsalin] Durable quarantine transition failed for txn {}.",
                    txnId, e);
            return RecoveryResult.FAILED;
        }
    }

    /**
     * One persisted transition per verdict: MATCH applies the commit transition,
     * ABSENT drops the pending transaction, anything else keeps it locked.
     */
    static RecoveryResult applyVerifiedRecovery(RunStateManager mgr,
                                                ReceiptIo.Verdict verdict, UUID txnId,
                                                @Nullable Consumer<RunState> matchTransition,
                                                boolean unlockRecovery) {
        // Each verdict picks an audit text, a state change and the result to report on success;
        // all three then share one write path.
        String audit;
        Consumer<RunState> change;
        RecoveryResult success;
        switch (verdict) {
            case MATCH -> {
                // A MATCH without a transition cannot be applied and is reported FAILED;
                // recoverPending sends MATCH through commit, which always supplies one.
                if (matchTransition == null) return RecoveryResult.FAILED;
                audit = "txn " + txnId + " COMMITTED during recovery";
                change = matchTransition;
                success = RecoveryResult.RESOLVED;
            }
            case ABSENT -> {
                audit = "recovery: aborted txn " + txnId
                        + " (player file parsed, no receipt; items are still on disk)";
                change = s -> s.pendingTxn = null;
                success = RecoveryResult.RESOLVED;
            }
            default -> {
                audit = "recovery: txn " + txnId + " stays LOCKED (verdict " + verdict + ")";
                change = s -> s.pendingTxn.locked = true;
                success = RecoveryResult.BLOCKED;
            }
        }
        try {
            if (unlockRecovery) {
                mgr.mutateForPendingRecovery(audit, txnId, change);
            } else {
                mgr.mutate(audit, change);
            }
            return success;
        } catch (RuntimeException e) {
            LOGGER.error("[ralsalin] Durable {} recovery transition failed for txn {}.",
                    verdict, txnId, e);
            return RecoveryResult.FAILED;
        }
    }

    /**
     * Login housekeeping for a player carrying a receipt: an already committed one
     * is cleared, one matching the pending transaction is committed, and any other
     * is an orphan that is cleared and logged.
     */
    public static void onLoginHousekeeping(ServerPlayer player) {
        // A missing server, manager or receipt each end here with no change.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return;
        RunState state = mgr.state();

        UUID receipt = ReceiptIo.readInMemory(player);
        if (receipt == null) return;

        // The committed check comes first, so a receipt whose id is already recorded as committed
        // is only cleared, never committed again.
        if (state.isCommittedTxn(receipt)) {
            ReceiptIo.clearInMemory(player);
            LOGGER.info("[ralsalin] Removed the stale receipt {} from {} "
                    + "(already committed).", receipt, player.m_36316_().getName());
            return;
        }
        RunState.PendingTxn txn = state.pendingTxn;
        // The player has come back carrying the receipt of the open transaction, so the commit is
        // completed directly with the buyer present.
        if (txn != null && receipt.equals(txn.txnId)) {
            LOGGER.warn("[ralsalin] {} logged in carrying the receipt of pending txn {}; "
                    + "completing it now.", player.m_36316_().getName(), txn.txnId);
            commit(server, mgr, player, txn.txnId, false);
            return;
        }
        // Any other receipt is removed from the player without touching run state.
        ReceiptIo.clearInMemory(player);
        LOGGER.info("[ralsalin] Removed orphan receipt {} from {}; no matching pending "
                + "intent exists.", receipt, player.m_36316_().getName());
    }

    /**
     * Synthetic recoveries for testing. Each one counts a recovery, records a fresh
     * synthetic {@code txnId} as committed and generates the next offer. Stops when
     * the run is locked or a real transaction is pending. Returns the number committed.
     */
    public static int commitSynthetic(MinecraftServer server, int n) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return 0;
        MaterialPool pool = Economy.pool(server);
        int done = 0;
        // The lock is checked before each pass and the pending record inside it, so n is only an
        // upper bound and the return value counts the mutations actually run.
        for (int i = 0; i < n && !mgr.isLocked(); i++) {
            if (mgr.state().pendingTxn != null) {
                LOGGER.warn("[ralsalin] commitSynthetic stopped after {}: a real "
                        + "transaction is pending.", done);
                break;
            }
            long seed = OfferGenerator.newSeed();
            UUID synthetic = UUID.randomUUID();
            // Each synthetic commit increments recoveries, records its own id as committed,
            // advances the offer or starts at index 0 when there is none, and clears deposits and
            // the pending record in one mutation.
            mgr.mutate("synthetic recovery " + synthetic + " (test command)", s -> {
                s.recoveries++;
                s.addCommittedTxn(synthetic);
                int nextIndex = s.currentOffer != null ? s.currentOffer.index + 1 : 0;
                s.currentOffer = OfferGenerator.generate(s.runId, nextIndex,
                        seed, pool, s.stageFlags);
                s.resetLineDeposits();
                s.pendingTxn = null;
            });
            done++;
        }
        // Broadcast and sync run once after the loop, even when nothing was committed.
        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);
        return done;
    }
}
