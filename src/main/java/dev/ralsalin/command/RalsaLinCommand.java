/*
 * Registers an operator command tree under "ralsalin" and implements each leaf as a static handler
 * that reads or changes the run held by RunStateManager. Most of the real work is passed to
 * RunLifecycle, RetryService, RestartService, PurchaseService, SharedQuestTeam and
 * LuckyTweaksBridge. Most handlers follow one pattern: fetch the manager for the server, stop with
 * return 0 and a message if it is missing (and, for several mutating ones, if it is locked), call
 * the service, print the outcome, and return 1 on success. The test leaves drive payment, reroll,
 * recovery, life-counter and death paths by name, often against FakePlayers from TestSupport. The
 * helpers line and nameOf format all informational output and player names.
 */
package dev.ralsalin.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.econ.Economy;
import dev.ralsalin.econ.PlayerDataAccess;
import dev.ralsalin.econ.PurchaseService;
import dev.ralsalin.lives.Allowance;
import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.lives.RestartService;
import dev.ralsalin.lives.RetryJournal;
import dev.ralsalin.lives.RetryService;
import dev.ralsalin.lives.RunLifecycle;
import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.offer.MaterialPool;
import dev.ralsalin.offer.OfferGenerator;
import dev.ralsalin.quests.SharedQuestTeam;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;
import dev.ralsalin.util.CrashPoints;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;

/**
 * {@code /ralsalin} — the operator console (permission level 2). Mutating commands refuse cleanly
 * via {@link RunStateManager#isLocked()}. The {@code test} subtree exists to exercise the run's
 * invariants.
 */
public final class RalsaLinCommand {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private RalsaLinCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext) {
        // Each .then attaches a subcommand to the root literal, so every path below starts with
        // "ralsalin" and inherits the requires check on the root.
        dispatcher.register(Commands.m_82127_("ralsalin")
                .requires(src -> src.m_6761_(2))

                .then(Commands.m_82127_("status").executes(RalsaLinCommand::status))

                .then(Commands.m_82127_("end")
                        .executes(ctx -> end(ctx, "admin command"))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                .executes(ctx -> end(ctx, StringArgumentType.getString(ctx, "reason")))))

                .then(Commands.m_82127_("continue")
                        .then(Commands.m_82129_("lives", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(ctx -> continueRun(ctx, IntegerArgumentType.getInteger(ctx, "lives")))))

                .then(Commands.m_82127_("grant")
                        .then(Commands.m_82129_("lives", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(ctx -> grant(ctx, IntegerArgumentType.getInteger(ctx, "lives")))))

                .then(Commands.m_82127_("reconcile").executes(RalsaLinCommand::reconcile))

                .then(Commands.m_82127_("unlock").executes(RalsaLinCommand::unlock))

                .then(Commands.m_82127_("restart")
                        .executes(ctx -> {
                            // Echoes whatever text RestartService.start returns and always reports
                            // success (1), whether or not a restart was actually started.
                            line(ctx.getSource(), RestartService.start(ctx.getSource().m_81377_()));
                            return 1;
                        })
                        .then(Commands.m_82127_("cancel").executes(ctx -> {
                            // Same pattern as start: the service's text is printed and the result
                            // is always 1.
                            line(ctx.getSource(), RestartService.cancel(ctx.getSource().m_81377_()));
                            return 1;
                        })))

                .then(Commands.m_82127_("retry")
                        .then(Commands.m_82127_("status").executes(ctx -> {
                            // RetryService.status returns several strings; each one becomes its
                            // own gray line.
                            for (String l : RetryService.status(ctx.getSource().m_81377_()))
                                line(ctx.getSource(), l);
                            return 1;
                        }))
                        .then(Commands.m_82127_("confirm").executes(RalsaLinCommand::retryConfirm)))

                .then(Commands.m_82127_("roster")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(RalsaLinCommand::rosterAdd)))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(RalsaLinCommand::rosterRemove)))
                        .then(Commands.m_82127_("list").executes(RalsaLinCommand::rosterList)))

                .then(Commands.m_82127_("observer")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(RalsaLinCommand::observerAdd)))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(RalsaLinCommand::observerRemove)))
                        .then(Commands.m_82127_("list").executes(RalsaLinCommand::observerList)))

                /* Inspect / force-reroll the current offer (same index, fresh seed, deposits discarded). */
                .then(Commands.m_82127_("offer")
                        .then(Commands.m_82127_("show").executes(RalsaLinCommand::offerShow))
                        .then(Commands.m_82127_("reroll").executes(RalsaLinCommand::offerReroll)))

                /* Teams compatibility (see SharedQuestTeam). */
                .then(Commands.m_82127_("team")
                        .then(Commands.m_82127_("status").executes(ctx -> {
                            // Prints the lines from SharedQuestTeam.describe as-is and always
                            // returns 1.
                            for (String l : SharedQuestTeam.describe(ctx.getSource().m_81377_())) {
                                line(ctx.getSource(), l);
                            }
                            return 1;
                        }))
                        .then(Commands.m_82127_("reconcile").executes(ctx -> {
                            // markDirty runs before reconcile(server, true), and lastSummary is
                            // read only after reconcile returns, so the printed summary comes
                            // after this call.
                            SharedQuestTeam.markDirty();
                            SharedQuestTeam.reconcile(ctx.getSource().m_81377_(), true);
                            line(ctx.getSource(), SharedQuestTeam.lastSummary());
                            return 1;
                        })))

                .then(Commands.m_82127_("test")
                        .then(Commands.m_82127_("fakeplayer")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(RalsaLinCommand::testFakePlayer)
                                        .then(Commands.m_82127_("give")
                                                .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 100_000))
                                                                .executes(RalsaLinCommand::testFakePlayerGive))))))
                        .then(Commands.m_82127_("pay")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .then(Commands.m_82129_("line", IntegerArgumentType.integer(0, 63))
                                                .executes(RalsaLinCommand::testPay))))
                        .then(Commands.m_82127_("reroll")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(RalsaLinCommand::testReroll)))
                        .then(Commands.m_82127_("recoveries")
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 100_000))
                                        .executes(RalsaLinCommand::testRecoveries)))
                        .then(Commands.m_82127_("used")
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 1_000_000))
                                        .executes(RalsaLinCommand::testUsed)))
                        .then(Commands.m_82127_("crashat")
                                .then(Commands.m_82129_("phase", StringArgumentType.word())
                                        .executes(RalsaLinCommand::testCrashAt)))
                        .then(Commands.m_82127_("kill")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(RalsaLinCommand::testKill)))));
    }

    // ---------------- status ----------------

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Read-only report of the whole run state. It never mutates anything, so it runs even when
        // the run is locked or fail-closed.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        RunStateManager m = RunStateManager.get(server);
        // With no manager there is no state to read, so it returns 0 before any field access.
        if (m == null) {
            src.m_81352_(Component.m_237113_("Lucky World: no run state loaded."));
            return 0;
        }
        RunState s = m.state();
        // -1 marks a value that could not be read. The three reads happen in order, so if max
        // throws, remaining has already been set and only max and used stay -1 (for example
        // "lives: 3/-1 ... used: -1").
        int remaining = -1, max = -1, used = -1;
        try {
            remaining = LuckyTweaksBridge.remaining(server);
            max = LuckyTweaksBridge.max(server);
            used = LuckyTweaksBridge.usedCounter(server);
        } catch (Throwable ignored) {
            /* values not read from LuckyTweaks stay -1 */
        }

        line(src, "=== Lucky World status ===");
        // Shows effectiveState rather than the raw state field, plus a fail-closed marker and WON
        // when the run was won.
        line(src, "state: " + m.effectiveState() + (m.isFailClosed() ? "  [FAIL-CLOSED: a write failed]" : "")
                + "   runId: " + s.runId + (s.won ? "   WON" : ""));
        // Prints the LuckyTweaks used counter next to the run's own shadow copy, so the two can be
        // compared at a glance.
        line(src, "lives: " + remaining + "/" + max + "   LuckyTweaks used: " + used
                + "   shadow used: " + s.ltShadow.used);
        // With no contributors the allowance is not computed, and the text says LuckyTweaks' own
        // value stays in force.
        if (s.contributors.isEmpty()) {
            line(src, "allowance: 0 (no participants yet; LuckyTweaks' own value is in force)");
        } else {
            // The total comes from Allowance.maxLives, while the breakdown is assembled separately
            // from config and state. The first contributor is counted inside "initial". Example:
            // initial 5, 3 contributors, 2 per contributor, bonus 0, recoveries 1, grants 0 prints
            // "initial 5 + 2 additional participants x 2 + bonus 0 + recoveries 1 + grants 0".
            line(src, "allowance: " + Allowance.maxLives(s) + "; initial "
                    + RalsaLinConfig.INITIAL_LIVES.get() + " + " + (s.contributors.size() - 1)
                    + " additional participants x " + RalsaLinConfig.LIVES_PER_CONTRIBUTOR.get()
                    + " + bonus " + s.bonusLives + " + recoveries " + s.recoveries + " + grants "
                    + s.adminGrants);
        }
        // Roster and contributors are listed separately because removal leaves contributors
        // untouched; a player can appear in contributors but not in roster.
        line(src, "roster (" + s.roster.size() + "):");
        for (UUID id : s.roster) {
            line(src, "  - " + nameOf(server, id) + "  " + id);
        }
        line(src, "contributors (" + s.contributors.size() + ", append-only):");
        for (UUID id : s.contributors) {
            line(src, "  - " + nameOf(server, id) + "  " + id);
        }
        if (!s.observers.isEmpty()) {
            line(src, "observers (" + s.observers.size() + "):");
            for (UUID id : s.observers) {
                line(src, "  - " + nameOf(server, id) + "  " + id);
            }
        }
        // An empty stageFlags set is printed as "overworld only" rather than as an empty list.
        line(src, "stages unlocked: " + (s.stageFlags.isEmpty() ? "overworld only" : String.join(", ", s.stageFlags)));

        // Economy.describe is called even when currentOffer is null. The index/reroll suffix is
        // added only when an offer exists, so it cannot dereference null.
        line(src, "offer: " + Economy.describe(s.currentOffer)
                + (s.currentOffer != null ? "  (index " + s.currentOffer.index + ", reroll "
                    + (s.currentOffer.rerollUsed ? "used" : "available") + ")" : ""));
        if (s.currentOffer != null) {
            line(src, "line deposits:");
            for (int i = 0; i < s.currentOffer.lines.size(); i++) {
                RunState.Line offerLine = s.currentOffer.lines.get(i);
                // Remaining is line count minus that line's deposit. For a line of 64 with 40
                // deposited it prints "40/64 (remaining 24)", and COMPLETE is added when
                // isLinePaid(i) is true.
                line(src, "  [" + i + "] " + s.lineDeposit(i) + "/" + offerLine.count + " (remaining "
                        + (offerLine.count - s.lineDeposit(i)) + ") " + offerLine.itemId
                        + (s.isLinePaid(i) ? " COMPLETE" : ""));
            }
        }
        // A non-null pendingTxn is a payment that has not finished. Every field is dumped,
        // including phase, lock flag and retry count, so the operator can see where it stopped.
        if (s.pendingTxn != null) {
            line(src, "PENDING TXN: " + s.pendingTxn.txnId + " run " + s.pendingTxn.runId
                    + " offer " + s.pendingTxn.offerId
                    + " line " + s.pendingTxn.lineIdx + " item " + s.pendingTxn.itemId + " amount "
                    + s.pendingTxn.amount + " expectedDeposited " + s.pendingTxn.expectedDeposited + " phase "
                    + s.pendingTxn.phase + (s.pendingTxn.locked ? " [LOCKED]" : "") + " retries "
                    + s.pendingTxn.retryCount + " player " + nameOf(server, s.pendingTxn.playerUuid));
        } else {
            line(src, "pending txn: none");
        }
        // continueOp is shown only while present, with its sequence number, used-counter target,
        // grant delta and commit flag.
        if (s.continueOp != null) {
            line(src, "continue: seq=" + s.continueOp.seq + " usedTarget=" + s.continueOp.usedTarget
                    + " grantDelta=" + s.continueOp.grantDelta + " committed=" + s.continueOp.committed);
        }
        if (!s.pendingRestore.isEmpty()) {
            line(src, "pending restorations (" + s.pendingRestore.size() + "):");
            // A dimension is printed only when the snapshot has a position; otherwise "(no
            // position)" is shown.
            s.pendingRestore.forEach((id, snap) -> line(src, "  - " + nameOf(server, id)
                    + " -> " + snap.gameMode + (snap.hasPosition ? " @ " + snap.dim : " (no position)")));
        }
        // Flags that the loaded state came from the backup file rather than the primary.
        if (s.recoveredFromBackup) {
            line(src, "NOTE: this generation was loaded from run.dat.bak");
        }
        // Always shows the armed crash point, so a test trap left armed is visible.
        line(src, "crash point armed: " + CrashPoints.armed());
        return 1;
    }

    // ---------------- lifecycle ----------------

    private static int end(CommandContext<CommandSourceStack> ctx, String reason) {
        // Ends the active run with a free-text reason.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        RunStateManager m = RunStateManager.get(server);
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        // The lock check comes before endRun, so a locked run is never handed to RunLifecycle.
        if (m.isLocked()) {
            src.m_81352_(Component.m_237113_("run is LOCKED"));
            return 0;
        }
        // endRun receives null in its second argument plus the reason. A false result is read as
        // "not ACTIVE", and the current state is printed for the operator.
        if (RunLifecycle.endRun(server, null, reason)) {
            src.m_288197_(() -> Component.m_237113_("Run ended: " + reason), true);
            return 1;
        }
        src.m_81352_(Component.m_237113_("Cannot end: run is " + m.state().state + " (must be ACTIVE)."));
        return 0;
    }

    /**
     * Reopens an ENDED run with the requested number of lives.
     */
    private static int continueRun(CommandContext<CommandSourceStack> ctx, int lives) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        RunStateManager m = RunStateManager.get(server);
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        if (m.isLocked()) {
            src.m_81352_(Component.m_237113_("run is LOCKED"));
            return 0;
        }
        // On success the reported lives are read back from LuckyTweaks rather than echoing the
        // requested number, so the message shows what is actually in force.
        if (RunLifecycle.continueRun(server, lives)) {
            /* Report the lives actually in force after the continue. */
            int actual = LuckyTweaksBridge.remaining(server);
            // adminGrants is read after continueRun returns, so it includes whatever grant the
            // continue recorded.
            int grants = m.state().adminGrants;
            src.m_288197_(() -> Component.m_237113_("Run continued with " + actual
                    + " lives (adminGrants now " + grants + "; requested lives are represented"
                    + " exactly, never clamped)."), true);
            return 1;
        }
        src.m_81352_(Component.m_237113_("Cannot continue: run is " + m.state().state + " (must be ENDED)."));
        return 0;
    }

    /**
     * Adds shared lives to the current run.
     */
    private static int grant(CommandContext<CommandSourceStack> ctx, int lives) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        // No manager or lock check is done here; every refusal arrives as a false return from
        // RunLifecycle.grant, and one generic message covers all of them.
        if (RunLifecycle.grant(server, lives, src.m_81368_())) {
            src.m_288197_(() -> Component.m_237113_("Granted " + lives + " shared lives ("
                    + LuckyTweaksBridge.remaining(server) + "/" + LuckyTweaksBridge.max(server) + ")."), true);
            return 1;
        }
        src.m_81352_(Component.m_237113_("Cannot grant: the run must be ACTIVE and not locked."));
        return 0;
    }

    /**
     * Runs the same reconcile routine used at startup, on demand. It always returns 1 and prints
     * whatever summary comes back.
     */
    private static int reconcile(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String summary = RunLifecycle.startupReconcile(src.m_81377_());
        src.m_288197_(() -> Component.m_237113_("Reconcile: " + summary), true);
        return 1;
    }

    private static int unlock(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Like reconcile: the outcome is carried only in the returned summary text, and the
        // command itself never fails.
        String summary = RunLifecycle.unlock(src.m_81377_());
        src.m_288197_(() -> Component.m_237113_("Unlock: " + summary), true);
        return 1;
    }

    /**
     * Starts a new run by way of RetryService.
     */
    private static int retryConfirm(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // A null marker means RetryService refused. The reason is not returned here, so the
        // message points to retry status and the console.
        RetryJournal.Entry marker = RetryService.requestRetry(src.m_81377_());
        if (marker == null) {
            src.m_81352_(Component.m_237113_("Retry refused. Check /ralsalin retry status and the server console."));
            return 0;
        }
        // In the SINGLEPLAYER phase no archive or new-world names are shown; the player is told to
        // make a new world from the menu.
        if (marker.phase.equals("SINGLEPLAYER")) {
            src.m_288197_(() -> Component.m_237113_("Create a new world from the main menu to start another run."), false);
            return 1;
        }
        // Otherwise the archive and new level names from the journal entry are shown, and the
        // operator must restart the server to carry out the retry.
        src.m_288197_(() -> Component.m_237113_("Retry phase: " + marker.phase + ". Archive: '"
                + marker.archiveName + "'; new world: '" + marker.newLevelName + "'. Restart the server cleanly to proceed."), true);
        return 1;
    }

    // ---------------- roster ----------------

    private static int rosterAdd(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Adds a player to the run's roster.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        RunStateManager m = RunStateManager.get(server);
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        // Target resolution may throw CommandSyntaxException, which this method passes on to
        // Brigadier instead of catching.
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // The enrolment is tagged with the source "manual". A false result is reported as the
        // player already being on the roster.
        boolean added = RunLifecycle.enroll(server, m, target.m_20148_(), target.m_36316_().getName(), "manual");
        if (added) {
            // The contributor count is read after enroll, so it includes the player just added.
            src.m_288197_(() -> Component.m_237113_("Added " + target.m_36316_().getName()
                    + " (contributors: " + m.state().contributors.size() + ")."), true);
            return 1;
        }
        src.m_81352_(Component.m_237113_(target.m_36316_().getName() + " is already on the roster."));
        return 0;
    }

    /**
     * Takes a player off the roster.
     */
    private static int rosterRemove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        RunStateManager m = RunStateManager.get(server);
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // unenroll returning false is reported as "not on the roster". The success text notes that
        // contributors, and so the lives they add, are kept.
        if (RunLifecycle.unenroll(server, m, target.m_20148_(), target.m_36316_().getName())) {
            src.m_288197_(() -> Component.m_237113_("Removed " + target.m_36316_().getName()
                    + " from the roster. Their contributed lives stay (contributors is append-only)."), true);
            return 1;
        }
        src.m_81352_(Component.m_237113_(target.m_36316_().getName() + " is not on the roster."));
        return 0;
    }

    /**
     * Lists the roster and the contributors.
     */
    private static int rosterList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RunStateManager m = RunStateManager.get(src.m_81377_());
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        RunState s = m.state();
        // Prints the same roster and contributor lists as status, without the rest of the report.
        line(src, "Roster (" + s.roster.size() + "):");
        for (UUID id : s.roster) {
            line(src, "  - " + nameOf(src.m_81377_(), id) + "  " + id);
        }
        line(src, "Contributors (" + s.contributors.size() + ", append-only):");
        for (UUID id : s.contributors) {
            line(src, "  - " + nameOf(src.m_81377_(), id) + "  " + id);
        }
        return 1;
    }

    // ---------------- observers ----------------

    private static int observerAdd(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Makes a player an observer.
        CommandSourceStack src = ctx.getSource();
        RunStateManager m = RunStateManager.get(src.m_81377_());
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // A false result from addObserver is reported as "already an observer". The success text
        // states that the player leaves the roster and contributed lives stay.
        if (RunLifecycle.addObserver(src.m_81377_(), m, target.m_20148_(), target.m_36316_().getName())) {
            src.m_288197_(() -> Component.m_237113_(target.m_36316_().getName()
                    + " is now an observer (removed from the roster; contributed lives are unchanged)."), true);
            return 1;
        }
        src.m_81352_(Component.m_237113_(target.m_36316_().getName() + " is already an observer."));
        return 0;
    }

    /**
     * Ends a player's observer status.
     */
    private static int observerRemove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        RunStateManager m = RunStateManager.get(src.m_81377_());
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // removeObserver returning false is reported as the player not being an observer.
        if (RunLifecycle.removeObserver(src.m_81377_(), m, target.m_20148_(), target.m_36316_().getName())) {
            src.m_288197_(() -> Component.m_237113_(target.m_36316_().getName()
                    + " is no longer an observer."), true);
            return 1;
        }
        src.m_81352_(Component.m_237113_(target.m_36316_().getName() + " is not an observer."));
        return 0;
    }

    /**
     * Lists current observers.
     */
    private static int observerList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RunStateManager m = RunStateManager.get(src.m_81377_());
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        line(src, "Observers (" + m.state().observers.size() + "):");
        for (UUID id : m.state().observers) {
            line(src, "  - " + nameOf(src.m_81377_(), id) + "  " + id);
        }
        // After the observers in state, prints the observer names list from config, labelled as
        // the seed list.
        line(src, "Config seed list: " + RalsaLinConfig.observerNames());
        return 1;
    }

    // ---------------- offer ----------------

    private static int offerShow(CommandContext<CommandSourceStack> ctx) {
        // Prints the full current offer.
        CommandSourceStack src = ctx.getSource();
        RunStateManager m = RunStateManager.get(src.m_81377_());
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        RunState s = m.state();
        // Having no offer is not an error here: it prints "No offer." and returns 1.
        if (s.currentOffer == null) {
            line(src, "No offer.");
            return 1;
        }
        line(src, "Offer " + s.currentOffer.offerId + " (index " + s.currentOffer.index + ", seed "
                + s.currentOffer.seed + ", reroll "
                + (s.currentOffer.rerollUsed ? "used" : "available") + "):");
        for (int i = 0; i < s.currentOffer.lines.size(); i++) {
            RunState.Line l = s.currentOffer.lines.get(i);
            // Each line shows deposited, required and remaining. For example, count 10 with 4
            // deposited prints "4/10 deposited, 6 remaining".
            int d = s.lineDeposit(i);
            line(src, "  [" + i + "] " + d + "/" + l.count + " deposited, " + (l.count - d)
                    + " remaining, " + l.itemId + (s.isLinePaid(i) ? "   COMPLETE" : ""));
        }
        return 1;
    }

    /**
     * Operator-forced offer replacement.
     */
    private static int offerReroll(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        RunStateManager m = RunStateManager.get(server);
        // Missing and locked state share one refusal message, so the operator cannot tell which
        // case applied.
        if (m == null || m.isLocked()) {
            src.m_81352_(Component.m_237113_("no usable run state"));
            return 0;
        }
        // A pending payment carries the current offerId, so replacing the offer while it is open
        // is refused rather than moving the offer out from under it.
        if (m.state().pendingTxn != null) {
            src.m_81352_(Component.m_237113_("a payment transaction is pending; forced reroll refused"));
            return 0;
        }
        /* Operator force: same index, fresh seed, deposits discarded. */
        MaterialPool pool = Economy.pool(server);
        long seed = OfferGenerator.newSeed();
        // The description string is built before mutate runs, so it records the deposits as they
        // were before they are discarded.
        m.mutate("operator forced a new offer (same index, seed=" + seed + ", discarded deposits="
                + m.state().lineDeposits + ")", s -> {
            // The current index is kept (0 if there is no offer), so only the seed changes and
            // progress through offers does not move.
            int index = s.currentOffer != null ? s.currentOffer.index : 0;
            s.currentOffer = OfferGenerator.generate(s.runId, index, seed,
                    pool, s.stageFlags);
            // Deposits are reset because they belonged to the old offer's lines.
            s.resetLineDeposits();
        });
        // Clients are synced only after the mutation finishes, so they receive the new offer.
        RalsaLinNet.syncAll(server);
        src.m_288197_(() -> Component.m_237113_("New offer: " + Economy.describe(m.state().currentOffer)), true);
        return 1;
    }

    // ---------------- test subtree ----------------

    private static int testFakePlayer(CommandContext<CommandSourceStack> ctx) {
        // Test helper: gets a FakePlayer by name and puts it on the roster.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        String name = StringArgumentType.getString(ctx, "name");
        // Later test commands with the same name get this player back through TestSupport.
        var fake = TestSupport.fakePlayer(server, name);
        /* Enroll so the FakePlayer takes part in the run. */
        RunStateManager m = RunStateManager.get(server);
        // Enrolment is skipped when there is no manager or the run is locked, yet the success text
        // is printed either way. The contributor count shows "?" when there is no manager.
        if (m != null && !m.isLocked()) {
            RunLifecycle.enroll(server, m, fake.m_20148_(), name, "test fakeplayer");
        }
        src.m_288197_(() -> Component.m_237113_("FakePlayer '" + name + "' (uuid " + fake.m_20148_()
                + ") is on the roster. Contributors: "
                + (m == null ? "?" : m.state().contributors.size())), true);
        return 1;
    }

    /**
     * Test helper: fills a FakePlayer's inventory with a chosen item.
     */
    private static int testFakePlayerGive(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        String name = StringArgumentType.getString(ctx, "name");
        ItemInput input = ItemArgument.m_120963_(ctx, "item");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        var fake = TestSupport.fakePlayer(server, name);
        int given = 0;
        // Items are added in batches of at most 64, and the loop stops at the first failed insert.
        // For count 150 the batches are 64, 64 and 22; if the second insert fails, total stays 64
        // and the rest are dropped.
        while (given < count) {
            int batch = Math.min(64, count - given);
            ItemStack stack = input.m_120980_(batch, false);
            if (!fake.m_150109_().m_36054_(stack)) {
                break;
            }
            given += batch;
        }
        final int total = given;
        // The FakePlayer's data is saved even when fewer items than requested were given.
        PlayerDataAccess.save(server, fake);
        src.m_288197_(() -> Component.m_237113_("Gave " + total + " to FakePlayer '" + name + "'."), true);
        return 1;
    }

    /**
     * Test helper: pays one offer line on behalf of a named player.
     */
    private static int testPay(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        String name = StringArgumentType.getString(ctx, "name");
        int lineIdx = IntegerArgumentType.getInteger(ctx, "line");
        // resolve returns null for an unknown name, whether real player or FakePlayer.
        ServerPlayer player = TestSupport.resolve(server, name);
        if (player == null) {
            src.m_81352_(Component.m_237113_("no such player/FakePlayer: " + name));
            return 0;
        }
        RunStateManager m = RunStateManager.get(server);
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        RunState s = m.state();
        // offerId is captured before the range check, so it is only null when there is no offer, a
        // case the next check refuses anyway.
        UUID offerId = s.currentOffer != null ? s.currentOffer.offerId : null;
        // The index is checked against the real line count; for example, with 4 lines, index 5 is
        // refused even though parsing allowed up to 63.
        if (s.currentOffer == null || lineIdx < 0 || lineIdx >= s.currentOffer.lines.size()) {
            src.m_81352_(Component.m_237113_("line out of range"));
            return 0;
        }
        /* Pay the suggested contribution toward what the line still needs. */
        var pline = s.currentOffer.lines.get(lineIdx);
        int deposited = s.lineDeposit(lineIdx);
        // The amount still needed (count minus deposited) is passed in. For a line of 32 with 10
        // deposited it asks for a suggestion up to 22.
        int contribution = PurchaseService.suggestedContribution(
                player, pline.itemId, pline.count - deposited);
        // Goes through the normal payment path. It passes deposited and recoveries as read before
        // the call, so PurchaseService can compare them with state at commit.
        var result = PurchaseService.payLine(player, s.runId, offerId, lineIdx,
                pline.itemId, contribution, deposited, s.recoveries);
        src.m_288197_(() -> Component.m_237113_((result.ok() ? "OK: " : "REFUSED: ") + result.message()), true);
        // The command's result follows result.ok(), so a refused payment returns 0 even though its
        // message is still printed.
        return result.ok() ? 1 : 0;
    }

    /**
     * Test helper: uses the offer reroll on behalf of a named player.
     */
    private static int testReroll(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        String name = StringArgumentType.getString(ctx, "name");
        ServerPlayer player = TestSupport.resolve(server, name);
        if (player == null) {
            src.m_81352_(Component.m_237113_("no such player/FakePlayer: " + name));
            return 0;
        }
        RunStateManager m = RunStateManager.get(server);
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        RunState s = m.state();
        // A null offerId is passed through when there is no offer; whether to refuse is left to
        // PurchaseService.
        var result = PurchaseService.reroll(player, s.runId,
                s.currentOffer != null ? s.currentOffer.offerId : null);
        src.m_288197_(() -> Component.m_237113_((result.ok() ? "OK: " : "REFUSED: ") + result.message()), true);
        return result.ok() ? 1 : 0;
    }

    /**
     * Test helper: commits n synthetic recoveries.
     */
    private static int testRecoveries(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        int n = IntegerArgumentType.getInteger(ctx, "n");
        RunStateManager m = RunStateManager.get(server);
        if (m == null) {
            src.m_81352_(Component.m_237113_("no run state"));
            return 0;
        }
        // done is the count PurchaseService reports as committed. The recoveries value R and the
        // lives are read afterwards, so they show the result.
        int done = PurchaseService.commitSynthetic(server, n);
        int r = m.state().recoveries;
        src.m_288197_(() -> Component.m_237113_("Committed " + done
                + " synthetic recoveries through the real commit path. R=" + r
                + "  lives=" + LuckyTweaksBridge.remaining(server) + "/"
                + LuckyTweaksBridge.max(server)), true);
        return 1;
    }

    /**
     * Test helper: forces the LuckyTweaks used counter to a given value.
     */
    private static int testUsed(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        int n = IntegerArgumentType.getInteger(ctx, "n");
        // The LuckyTweaks counter is written first and unconditionally. The run's shadow copy
        // follows only when the run exists and is unlocked, so on a locked run the two may differ
        // afterwards.
        LuckyTweaksBridge.setUsedAndFlush(server, n);
        RunStateManager m = RunStateManager.get(server);
        if (m != null && !m.isLocked()) {
            m.mutate("test: forced LuckyTweaks used=" + n, s -> s.ltShadow.used = n);
        }
        // Values are read back from LuckyTweaks rather than echoing n, so the message shows what
        // was actually stored.
        src.m_288197_(() -> Component.m_237113_("used=" + LuckyTweaksBridge.usedCounter(server)
                + " remaining=" + LuckyTweaksBridge.remaining(server) + "/"
                + LuckyTweaksBridge.max(server)), true);
        return 1;
    }

    /** Arm a crash point by phase name. */
    private static int testCrashAt(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String phase = StringArgumentType.getString(ctx, "phase");
        // The phase name is not checked here. The reply shows the armed value and the list of
        // valid phases, so a misspelled name is visible.
        CrashPoints.arm(phase);
        src.m_288197_(() -> Component.m_237113_("Crash point armed: " + CrashPoints.armed()
                + "  (valid: " + String.join(", ", CrashPoints.PHASES) + ")"), true);
        return 1;
    }

    /**
     * Kill a real player. FakePlayers are refused: their die() is a no-op and they are
     * invulnerable, so no life would be consumed.
     */
    private static int testKill(CommandContext<CommandSourceStack> ctx) {
        // Test helper: kills a named real player to test the death path.
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        ServerPlayer player = TestSupport.resolve(src.m_81377_(), name);
        if (player == null) {
            src.m_81352_(Component.m_237113_("no such player/FakePlayer: " + name));
            return 0;
        }
        // resolve can return a FakePlayer, so the FakePlayer check must come after the null check
        // and before the kill.
        if (TestSupport.existingFake(name) != null) {
            src.m_81352_(Component.m_237113_("'" + name + "' is a FakePlayer: die() is a no-op and"
                    + " it is invulnerable, so no life is consumed. Use a real (offline-mode) client"
                    + " with /kill for death-path tests."));
            return 0;
        }
        player.m_6074_();
        src.m_288197_(() -> Component.m_237113_("Killed " + name + "."), true);
        return 1;
    }

    // ---------------- helpers ----------------

    private static String nameOf(MinecraftServer server, UUID id) {
        if (id == null) {
            return "<none>";
        }
        // FakePlayers are checked first, so their names get a "(fake)" suffix; they would
        // otherwise show as "<unknown>".
        for (Map.Entry<String, FakePlayer> fake : TestSupport.fakePlayers()
                .entrySet()) {
            if (fake.getValue().m_20148_().equals(id)) {
                return fake.getKey() + " (fake)";
            }
        }
        // When the profile cache is null, an empty Optional is used, so unknown or uncached UUIDs
        // print "<unknown>" instead of throwing.
        Optional<GameProfile> p = server.m_129927_() != null ? server.m_129927_().m_11002_(id)
                : Optional.empty();
        return p.map(GameProfile::getName).orElse("<unknown>");
    }

    private static void line(CommandSourceStack src, String text) {
        // All informational output goes through here in gray with false as the second argument.
        // Errors and results are sent through separate calls.
        src.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GRAY), false);
    }
}
