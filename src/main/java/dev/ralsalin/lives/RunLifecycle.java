package dev.ralsalin.lives;

import com.mojang.logging.LogUtils;

import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.econ.Economy;
import dev.ralsalin.econ.PlayerDataAccess;
import dev.ralsalin.econ.PurchaseService;
import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.quests.SharedQuestTeam;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;
import dev.ralsalin.util.CrashPoints;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * The run lifecycle state machine. Owns enrollment, participant vs observer identity,
 * the end event, the enforced ended mode, the pendingRestore continue flow and startup
 * reconciliation. Every state transition routes through {@link RunStateManager#mutate}
 * so it is written before its effects.
 */
public final class RunLifecycle {

    /**
     * Called for a non-final death. When real deaths are enabled, broadcasts the
     * "you died" message with the remaining shared lives and returns {@code true};
     * otherwise returns {@code false}.
     */
    public static boolean onNonFinalDeathIntercepted(MinecraftServer server,
            net.minecraft.server.level.ServerPlayer player) {
        if (!RalsaLinConfig.REAL_DEATH_EVERY_TIME.get()) return false;
        int remaining = LuckyTweaksBridge.remaining(server);
        // Exactly one remaining life picks the singular message key.
        Component lives = remaining == 1
                ? Component.m_237115_("luckytweaks.msg.lives_one")
                : Component.m_237110_("luckytweaks.msg.lives_many", new Object[]{remaining});
        server.m_6846_().m_240416_(
                Component.m_237110_("luckytweaks.msg.died", new Object[]{player.m_6302_(), lives})
                        .m_130940_(ChatFormatting.GOLD),
                false);
        return true;
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private RunLifecycle() {}

    // ------------------------------------------------------------------
    // Enrollment
    // ------------------------------------------------------------------

    /** One-shot latch so the interception is logged only once. */
    private static volatile boolean mixinFiredOnce = false;

    /**
     * Called instead of LuckyTweaks' {@code teamGameOver}; ends the run in a reversible
     * way rather than letting LuckyTweaks end it.
     */
    public static void onTeamGameOverIntercepted(MinecraftServer server, @Nullable ServerPlayer dying) {
        // The latch is per server process, so later interceptions end the run without logging
        // again.
        if (!mixinFiredOnce) { mixinFiredOnce = true;
            LOGGER.info("[ralsalin] Intercepted LuckyTweaks teamGameOver; converting to a reversible companion game-over."); }
        endRun(server, dying, "shared lives exhausted");
    }

    /**
     * Auto-enrollment on login. A player who joins during an ACTIVE run, is not an
     * observer, and is neither in creative nor in spectator mode is added to the roster
     * and the contributor set.
     */
    public static void maybeEnrollOnLogin(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null || mgr.isLocked()) return;
        RunState state = mgr.state();
        if (state.state != RunState.State.ACTIVE) return;
        // Auto-enrollment can be switched off in the config. Manual enrollment through enroll
        // still works.
        if (!RalsaLinConfig.autoRoster()) return;
        if (isObserver(state, player)) return;
        // Creative and spectator players stay out of the run.
        if (player.m_7500_() || player.m_5833_()) return;
        // Already both rostered and counted.
        if (state.roster.contains(player.m_20148_()) && state.contributors.contains(player.m_20148_())) return;
        enroll(server, mgr, player.m_20148_(), player.m_36316_().getName(), "auto");
    }

    /** An explicit observer, or a player whose name is in the configured observer list. */
    public static boolean isObserver(RunState state, ServerPlayer player) {
        if (state.observers.contains(player.m_20148_())) return true;
        String name = player.m_36316_().getName();
        for (String configured : RalsaLinConfig.observerNames()) {
            if (configured != null && configured.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** Adds a player to the roster AND the contributor set (idempotent), then syncs + announces. Returns true if anything changed. */
    public static boolean enroll(MinecraftServer server, RunStateManager mgr, UUID uuid, String name, String how) {
        RunState before = mgr.state();
        boolean newRoster = !before.roster.contains(uuid);
        boolean newContributor = !before.contributors.contains(uuid);
        // Calling this for someone already rostered and counted changes nothing and sends nothing.
        if (!newRoster && !newContributor) return false;
        // The allowance is captured before the write so the announcement can show the difference
        // the enrollment made.
        int allowanceBefore = Allowance.maxLives(before);
        mgr.mutate("roster add " + name + " (" + uuid + ") via " + how
                + (newContributor ? " [+contributor]" : " [contributor already recorded]"), s -> {
            s.roster.add(uuid);
            s.contributors.add(uuid);
            // An explicit roster action replaces an observer designation.
            s.observers.remove(uuid);
        });
        SharedQuestTeam.markDirty();
        RunState state = mgr.state();
        LOGGER.info("[ralsalin] Enrolled {} ({}) [{}]. roster={} contributors={} allowance={}.",
                name, uuid, how, state.roster.size(), state.contributors.size(), Allowance.maxLives(state));
        // A re-rostered participant who was already a contributor adds no lives.
        if (newContributor) {
            announce(server, name + " joined the run (+" + (Allowance.maxLives(state) - allowanceBefore)
                    + " shared lives; " + state.contributors.size() + " participants, "
                    + LuckyTweaksBridge.remaining(server) + "/" + LuckyTweaksBridge.max(server) + " lives).");
        } else {
            announce(server, name + " rejoined the run roster (no extra lives; already a participant).");
        }
        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);
        return true;
    }

    /** Roster only; contributors and the allowance stay unchanged (no lives retract). */
    public static boolean unenroll(MinecraftServer server, RunStateManager mgr, UUID uuid, String name) {
        // Only the roster shrinks. Contributors stay, so the allowance and remaining lives do not
        // drop.
        if (!mgr.state().roster.contains(uuid)) return false;
        mgr.mutate("roster remove " + name + " (" + uuid + ") [contributors untouched]", s -> s.roster.remove(uuid));
        LOGGER.info("[ralsalin] Removed {} from the roster; contributors still {} (allowance unchanged).",
                name, mgr.state().contributors.size());
        announce(server, name + " left the run roster (shared lives unchanged).");
        RalsaLinNet.syncAll(server);
        return true;
    }

    public static boolean addObserver(MinecraftServer server, RunStateManager mgr, UUID uuid, String name) {
        if (mgr.state().observers.contains(uuid)) return false;
        // Removing from the roster without touching contributors keeps any lives this player
        // already added.
        mgr.mutate("observer add " + name + " (" + uuid + ") [roster removed, contributors untouched]", s -> {
            s.observers.add(uuid);
            s.roster.remove(uuid);
        });
        LOGGER.info("[ralsalin] {} is now an observer (exempt from lifecycle enforcement).", name);
        announce(server, name + " is now an observer.");
        RalsaLinNet.syncAll(server);
        return true;
    }

    public static boolean removeObserver(MinecraftServer server, RunStateManager mgr, UUID uuid, String name) {
        if (!mgr.state().observers.contains(uuid)) return false;
        // Removal does not re-roster the player. A later login during an ACTIVE run can enroll
        // them again.
        mgr.mutate("observer remove " + name + " (" + uuid + ")", s -> s.observers.remove(uuid));
        announce(server, name + " is no longer an observer.");
        RalsaLinNet.syncAll(server);
        return true;
    }

    // ------------------------------------------------------------------
    // The end event
    // ------------------------------------------------------------------

    /**
     * Transitions ACTIVE -> ENDED and records the end snapshot (cause, usedAtEnd,
     * timestamp), fills {@code pendingRestore} for every roster member, offers operators
     * a restart prompt, schedules the forced-mode re-apply, and broadcasts.
     *
     * @param dyingPlayer the killed participant, or {@code null} if the run ended on
     *                    another path.
     *
     * @return {@code true} iff the run transitioned this call.
     */
    public static boolean endRun(MinecraftServer server, @Nullable ServerPlayer dyingPlayer, String cause) {
        RunStateManager mgr = RunStateManager.get(server);
        // Without a state manager nothing is written and the run is left as it is.
        if (mgr == null) return false;
        if (mgr.isLocked()) {
            LOGGER.error("[ralsalin] endRun refused: the run state is LOCKED/fail-closed.");
            return false;
        }
        RunState state = mgr.state();
        // Only ACTIVE can end, so a second end for the same run, or an end after a retire, is
        // ignored.
        if (state.state != RunState.State.ACTIVE) {
            LOGGER.info("[ralsalin] endRun ignored: state is {} (cause was '{}').", state.state, cause);
            return false;
        }

        // usedAtEnd is read before the write and stored both in the end snapshot and in the
        // shadow. Reconciliation can then restore it if LuckyTweaks later reports a lower count.
        int usedAtEnd = LuckyTweaksBridge.usedCounter(server);
        // The online roster is captured before the mutation, and the lambda looks players up in
        // this list.
        List<ServerPlayer> online = onlineRoster(server, state);
        String dyingName = dyingPlayer != null ? dyingPlayer.m_36316_().getName() : "";

        mgr.mutate("ENDED cause='" + cause + "' usedAtEnd=" + usedAtEnd
                + (dyingName.isEmpty() ? "" : " dying=" + dyingName), s -> {
            // The end snapshot, written in the same state write as the transition.
            RunState.EndedSnapshot snap = new RunState.EndedSnapshot();
            snap.cause = cause;
            snap.usedAtEnd = usedAtEnd;
            snap.timestamp = System.currentTimeMillis();
            s.endedSnapshot = snap;
            s.ltShadow.used = usedAtEnd;

            // Fix pendingRestore for EVERY roster member now. Only online players other
            // than the dying one get their current mode and position recorded.
            s.pendingRestore.clear();
            for (UUID uuid : s.roster) {
                ServerPlayer p = findOnline(online, uuid);
                // The dying player is recorded like an offline member: SURVIVAL with no position.
                // The p != null test keeps an offline member, whose p is null, from matching a
                // null dyingPlayer.
                if (p == dyingPlayer && p != null) {
                    s.pendingRestore.put(uuid, new RunState.PlayerSnapshot("SURVIVAL"));
                } else if (p != null) {
                    // The mode name is uppercased with Locale.ROOT so applyPendingRestore can pass
                    // it to GameType.valueOf whatever the server locale is.
                    s.pendingRestore.put(uuid, new RunState.PlayerSnapshot(
                            p.f_8941_.m_9290_().m_46405_().toUpperCase(Locale.ROOT),
                            p.m_9236_().m_46472_().m_135782_().toString(),
                            p.m_20185_(), p.m_20186_(), p.m_20189_()));
                } else {
                    // Offline roster member: no position captured.
                    s.pendingRestore.put(uuid, new RunState.PlayerSnapshot("SURVIVAL"));
                }
            }

            s.state = RunState.State.ENDED;
        });
        // At this point the ENDED state is written but none of the announcements, prompts or the
        // forced-mode task have run.
        CrashPoints.maybeHalt("AFTER_END_WRITE");

        LOGGER.info("[ralsalin] Run ENDED (cause='{}', usedAtEnd={}, roster={}, online={}).",
                cause, usedAtEnd, mgr.state().roster.size(), online.size());

        announce(server, "The run is over. " + cause);

        // Operators get a clickable prompt that suggests the restart command.
        for (ServerPlayer operator : server.m_6846_().m_11314_()) {
            if (operator.m_20310_(2)) {
                operator.m_213846_(Component.m_237113_("[Try Again - fresh seed]")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.GOLD).m_131162_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/ralsalin restart"))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                        Component.m_237113_("Starts a 15-second countdown. Archives this world; resets inventories, quests and lives. Enter the suggested command to confirm.")))));
            }
        }

        // Forced-mode re-apply, one tick after the end.
        server.m_6937_(new TickTask(server.m_129921_() + 1, () -> {
            RunStateManager m = RunStateManager.get(server);
            if (m == null || m.state().state != RunState.State.ENDED) return;
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                enforceLifecycle(p);
            }
        }));

        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);
        return true;
    }

    // ------------------------------------------------------------------
    // Enforced ended mode
    // ------------------------------------------------------------------

    /**
     * The enforcement entry point. Observers are exempt. While LOCKED, non-operators are
     * held in the ended mode; an ENDED or RETIRED run forces the ended mode; an ACTIVE run
     * applies any pending restoration.
     */
    public static void enforceLifecycle(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return;
        RunState state = mgr.state();
        // Observers are checked before the lock, so they are never held even while LOCKED.
        if (isObserver(state, player)) return;

        if (mgr.isLocked()) {
            if (player.m_20310_(2)) return; // operators are not held
            forceEndedMode(player, "The run state is LOCKED. You are held in spectator until an "
                    + "operator runs /ralsalin unlock.");
            return;
        }

        switch (state.state) {
            case ACTIVE -> applyPendingRestore(server, mgr, player);
            // ENDED and RETIRED are identical for gameplay: nobody plays.
            case ENDED, RETIRED -> {
                // A record is written only for a player with no entry who is not already in the
                // ended mode. Repeated enforcement therefore never overwrites the position
                // snapshot made by endRun. A player already held is never recorded as the ended
                // mode, and a newcomer after the end gets an entry.
                if (!state.pendingRestore.containsKey(player.m_20148_())
                        && player.f_8941_.m_9290_() != endedGameMode()) {
                    // Record the player's current mode durably before forcing the ended mode,
                    // so a later continue can restore it.
                    RunState.PlayerSnapshot snapshot = new RunState.PlayerSnapshot(
                            player.f_8941_.m_9290_().m_46405_().toUpperCase(Locale.ROOT));
                    mgr.mutate("record forced-mode restoration for " + player.m_20148_(),
                            s -> s.pendingRestore.put(player.m_20148_(), snapshot));
                    CrashPoints.maybeHalt("AFTER_NEWCOMER_INTENT");
                }
                forceEndedMode(player, state.state == RunState.State.RETIRED
                        ? "This run has been retired. The host will start a fresh world."
                        : "The run is over. You are a spectator until an operator continues the run.");
            }
            default -> { }
        }
    }

    private static void forceEndedMode(ServerPlayer player, String message) {
        GameType target = endedGameMode();
        // Nothing happens when the player is already in the target mode, so repeated enforcement
        // sends no repeated message or sync.
        if (player.f_8941_.m_9290_() != target) {
            player.m_143403_(target);
            player.m_213846_(Component.m_237113_("[Lucky World] " + message));
            RalsaLinNet.syncTo(player);
        }
    }

    /**
     * The continue flow: on an ACTIVE run, a living player with a recorded
     * {@code pendingRestore} is restored to their saved mode and, if a position was saved
     * and its dimension can be loaded, teleported there. The record is cleared only once
     * the restoration has been saved and verified.
     */
    public static void applyPendingRestore(MinecraftServer server, RunStateManager mgr, ServerPlayer player) {
        RunState state = mgr.state();
        // A dead player is skipped and the entry is kept until a later call finds them alive.
        if (mgr.isLocked() || state.state != RunState.State.ACTIVE || player.m_21224_()) return;
        RunState.PlayerSnapshot snap = state.pendingRestore.get(player.m_20148_());
        if (snap == null) return;

        GameType mode = GameType.SURVIVAL;
        // An unrecognised saved mode name falls back to SURVIVAL instead of failing the restore.
        try { mode = GameType.valueOf(snap.gameMode); } catch (IllegalArgumentException ignored) { }
        if (mode == GameType.SPECTATOR) mode = GameType.SURVIVAL; // never restore a normal player to spectator
        player.m_143403_(mode);
        // The mode change did not take; keep the pending entry for a later attempt.
        if (player.f_8941_.m_9290_() != mode) return;
        // An empty, unparsable or unloaded dimension leaves the player where they stand. The
        // restore still goes on to be saved and cleared.
        if (snap.hasPosition && !snap.dim.isEmpty()) {
            ResourceLocation dim = ResourceLocation.m_135820_(snap.dim);
            ServerLevel level = dim == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
            if (level != null) {
                player.m_8999_(level, snap.x, snap.y, snap.z, player.m_146908_(), player.m_146909_());
            }
        }
        UUID uuid = player.m_20148_();
        // Example: for a continue with seq 2 the token is runId/2/uuid. Without a continueOp it
        // uses 0, so each continue produces a different token for the same player.
        String token = state.runId + "/" + (state.continueOp == null ? 0 : state.continueOp.seq)
                + "/" + uuid;
        // The order is mark, save, verify, then clear. Clearing the entry before the save is
        // verified would lose the intent if the server stopped in between.
        RestorationIo.mark(player, token);
        CrashPoints.maybeHalt("AFTER_RESTORE_APPLY");
        PlayerDataAccess.save(server, player);
        // If verification fails, the entry remains, so the next enforcement call re-applies the
        // whole restore.
        if (!RestorationIo.verified(server, player, token, mode)) {
            LOGGER.warn("[ralsalin] Restoration for {} is not yet durable; retaining pending intent.", uuid);
            return;
        }
        CrashPoints.maybeHalt("AFTER_RESTORE_SAVE");
        try {
            mgr.mutate("restored " + player.m_36316_().getName() + " to " + mode
                    + (snap.hasPosition ? " at its saved position" : " (no saved position)"),
                    s -> s.pendingRestore.remove(uuid));
            CrashPoints.maybeHalt("AFTER_RESTORE_CLEAR");
        } catch (RuntimeException ex) {
            LOGGER.error("[ralsalin] Restored {} but could not clear their pendingRestore entry.",
                    player.m_36316_().getName(), ex);
            return;
        }
        player.m_213846_(Component.m_237113_("[Lucky World] The run has been continued; you are back in "
                + mode.m_46405_() + "."));
        RalsaLinNet.syncTo(player);
        // The run is ACTIVE here, so a restored player who is eligible gets rostered as well.
        maybeEnrollOnLogin(player);
    }

    // ------------------------------------------------------------------
    // Continue
    // ------------------------------------------------------------------

    /**
     * Resumes an ENDED run: ENDED -> ACTIVE, sets LuckyTweaks's {@code used} to
     * {@code maxLives − lives}, and grants a catch-up delta ONLY when {@code lives}
     * exceeds {@code maxLives(state)}.
     *
     * <p>Two-phase write: the intent is written before LuckyTweaks is changed, and an
     * uncommitted {@code continue} is redone by {@link #startupReconcile}.
     *
     * @return {@code true} iff the run was resumed.
     */
    public static boolean continueRun(MinecraftServer server, int lives) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return false;
        if (mgr.isLocked()) {
            LOGGER.error("[ralsalin] continue refused: the run state is LOCKED/fail-closed.");
            return false;
        }
        RunState state = mgr.state();
        // Only ENDED can be continued. ACTIVE, RETIRED and LOCKED are rejected here.
        if (state.state != RunState.State.ENDED) {
            LOGGER.info("[ralsalin] continue rejected: state is {} (must be ENDED).", state.state);
            return false;
        }
        int max = Allowance.maxLives(state);
        // A catch-up delta is granted ONLY when the requested lives exceed maxLives(s);
        // otherwise the used counter is set so that exactly `lives` remain.
        int grantDelta = Math.max(0, lives - max);
        // Worked example with max 10. Asking for 4 lives gives grantDelta 0 and usedTarget 6,
        // leaving exactly 4. Asking for 13 gives grantDelta 3 and usedTarget 0, so the 3 extra are
        // recorded as admin grants and the used counter is zeroed.
        int usedTarget = (grantDelta > 0) ? 0 : (max - lives);

        // seq starts at 1 for the first continue and rises by one on each later one.
        int seq = (state.continueOp != null ? state.continueOp.seq : 0) + 1;
        // Write-ahead intent, BEFORE the LuckyTweaks write.
        mgr.mutate("continue seq=" + seq + " lives=" + lives + " usedTarget=" + usedTarget
                + " grantDelta=" + grantDelta + " (write)", s -> {
            s.continueOp = new RunState.ContinueOp(seq, usedTarget, grantDelta, false);
            s.adminGrants += grantDelta;
            s.state = RunState.State.ACTIVE;
            s.endedSnapshot = null;               // the end snapshot is void once resumed
        });
        CrashPoints.maybeHalt("AFTER_CONTINUE_WRITE");

        // The actual LuckyTweaks mutation: an absolute used value, safe to redo.
        LuckyTweaksBridge.setUsedAndFlush(server, usedTarget);
        CrashPoints.maybeHalt("AFTER_LT_SAVE");
        // The used counter is read back after the flush, so the shadow records what LuckyTweaks
        // actually holds rather than the requested target.
        int liveUsed = LuckyTweaksBridge.usedCounter(server);

        // Mark committed and record the live used value in the shadow in one write.
        mgr.mutate("continue seq=" + seq + " committed; remaining=" + LuckyTweaksBridge.remaining(server), s -> {
            if (s.continueOp != null) s.continueOp.committed = true;
            s.ltShadow.used = liveUsed;
        });

        // Restore every player who is online right now; offline players are restored later.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (mgr.state().pendingRestore.containsKey(p.m_20148_())) applyPendingRestore(server, mgr, p);
        }

        int remaining = LuckyTweaksBridge.remaining(server);
        LOGGER.info("[ralsalin] Run CONTINUED (seq={}, requested={}, remaining={}/{}, adminGrants={}, offline restorations pending={}).",
                seq, lives, remaining, LuckyTweaksBridge.max(server), mgr.state().adminGrants, mgr.state().pendingRestore.size());
        announce(server, "The run continues with " + remaining + " lives.");
        Economy.ensureOffer(server);
        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);
        return true;
    }

    /** Adds {@code n} operator-granted lives to an ACTIVE run. */
    public static boolean grant(MinecraftServer server, int n, String who) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null || mgr.isLocked()) return false;
        // Grants are refused outside an ACTIVE run, so an ENDED run gains lives only through
        // continueRun.
        if (mgr.state().state != RunState.State.ACTIVE) return false;
        mgr.mutate("grant +" + n + " lives by " + who, s -> s.adminGrants += n);
        announce(server, n + " shared " + (n == 1 ? "life was" : "lives were")
                + " granted by an operator (" + LuckyTweaksBridge.remaining(server)
                + "/" + LuckyTweaksBridge.max(server) + ").");
        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);
        return true;
    }

    // ------------------------------------------------------------------
    // Startup reconciliation
    // ------------------------------------------------------------------

    /**
     * Reconciles the durable {@link RunState} with live LuckyTweaks state on server start.
     * In order: republish a state recovered from backup; redo an uncommitted
     * {@code continue}; restore or adopt the used counter against the shadow; classify a
     * pending purchase; end an ACTIVE run with zero lives; keep an ENDED run ended even if
     * lives remain; ensure an offer exists; self-check the allowance.
     *
     * @return a short human-readable summary (also logged at INFO).
     */
    public static String startupReconcile(MinecraftServer server) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return "no run state";
        if (mgr.isLocked()) {
            LOGGER.error("[ralsalin] reconcile skipped: state is LOCKED/fail-closed. Every "
                    + "non-observer player will be held in spectator until /ralsalin unlock.");
            return "LOCKED (manual resolution required)";
        }
        RunState state = mgr.state();
        List<String> changes = new ArrayList<>();

        if (state.recoveredFromBackup) {
            LOGGER.warn("[ralsalin] This generation was loaded from run.dat.bak; classifying any pending transaction before play resumes.");
            changes.add("loaded from .bak");
            // The empty mutation exists to write the recovered state again through the normal
            // path, so the backup generation becomes the primary one.
            mgr.mutate("reconcile: republished recovered backup as primary", s -> {});
        }

        // (1) An interrupted continue is redone from its recorded absolute target.
        if (state.continueOp != null && !state.continueOp.committed) {
            int target = state.continueOp.usedTarget;
            LuckyTweaksBridge.setUsedAndFlush(server, target); // idempotent
            int usedAfterRedo = LuckyTweaksBridge.usedCounter(server);
            mgr.mutate("reconcile: redid uncommitted continue seq=" + state.continueOp.seq
                    + " usedTarget=" + target, s -> {
                if (s.continueOp != null) s.continueOp.committed = true;
                s.ltShadow.used = usedAfterRedo;
            });
            changes.add("redid continue seq=" + mgr.state().continueOp.seq);
        }

        // (2) A live used counter below the shadow is restored; any other difference is adopted.
        int liveUsed = LuckyTweaksBridge.usedCounter(server);
        // The on-disk count is only reported in the warning below. The decision rests on the live
        // count alone.
        int diskUsed = LuckyTweaksBridge.usedOnDisk(server);
        int shadow = mgr.state().ltShadow.used;
        // Example with a shadow of 5. A live count of 3 is pushed back up to 5 and the shadow is
        // left alone, since the two now agree. A live count of 7 is adopted, and the shadow
        // becomes 7.
        if (liveUsed < shadow) {
            LOGGER.warn("[ralsalin] LuckyTweaks reports used={} (file: {}) but the durable shadow is "
                    + "{}. Restoring the shadow value with an absolute setUsed.", liveUsed, diskUsed, shadow);
            LuckyTweaksBridge.setUsedAndFlush(server, shadow);
            changes.add("restored used " + liveUsed + " -> " + shadow);
        } else if (liveUsed != shadow) {
            mgr.mutate("reconcile: shadow used " + shadow + " -> " + liveUsed, s -> s.ltShadow.used = liveUsed);
        }

        // (3) Classify a pending purchase transaction.
        if (mgr.state().pendingTxn != null) {
            PurchaseService.startupRecovery(server);
            changes.add("classified pending txn");
        }

        RunState now = mgr.state();
        // (4) ACTIVE with no lives → end the run.
        if (now.state == RunState.State.ACTIVE && !now.contributors.isEmpty()
                && Allowance.maxLives(now) > 0 && LuckyTweaksBridge.remaining(server) == 0) {
            endRun(server, null, "reconciled: no lives remaining at startup");
            changes.add("ended (0 lives)");
        }
        // (5) ENDED with unspent lives → stay ENDED; resuming is the explicit continue action.
        if (mgr.state().state == RunState.State.ENDED && LuckyTweaksBridge.remaining(server) > 0) {
            LOGGER.warn("[ralsalin] reconcile: state is ENDED but {} lives remain; keeping ENDED "
                    + "(use /ralsalin continue to resume).", LuckyTweaksBridge.remaining(server));
            changes.add("kept ENDED despite " + LuckyTweaksBridge.remaining(server) + " lives");
        }

        // (6) Make sure an offer exists.
        if (Economy.ensureOffer(server)) changes.add("generated an offer");
        // (7) self-check the allowance mixin.
        selfCheckAllowance(server, mgr.state());

        String summary = changes.isEmpty() ? "no changes" : String.join("; ", changes);
        LOGGER.info("[ralsalin] startup reconcile: {} (state={}, lives={}/{}, contributors={}, R={}).",
                summary, mgr.state().state, LuckyTweaksBridge.remaining(server),
                LuckyTweaksBridge.max(server), mgr.state().contributors.size(), mgr.state().recoveries);
        RalsaLinNet.syncAll(server);
        return summary;
    }

    /**
     * Structural self-check. Once the companion override is active, LuckyTweaks's
     * reported maximum must equal the companion allowance; a mismatch is logged loudly.
     * With no contributors yet the override passes through, which is not a failure.
     */
    public static void selfCheckAllowance(MinecraftServer server, RunState state) {
        int lt = LuckyTweaksBridge.max(server);
        int ours = Allowance.maxLives(state);
        boolean overriding = Allowance.shouldOverride(state);
        if (overriding && lt != ours) {
            LOGGER.error("[ralsalin] ***** ALLOWANCE MIXIN SELF-CHECK FAILED: SharedLives.maxLives"
                    + "={} but the companion allowance={}. The maxLives RETURN injection is not "
                    + "active, so lives, HUD and quest menu are NOT on one number. *****", lt, ours);
        } else {
            LOGGER.info("[ralsalin] Allowance self-check: SharedLives.maxLives={} companion={} "
                    + "(override {}).", lt, ours, overriding ? "active" : "passing through \u2014 no contributors yet");
        }
    }

    /** Operator recovery: classify any pending purchase, lift LOCKED, then reconcile. */
    public static String unlock(MinecraftServer server) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return "no run state";
        RunState state = mgr.state();
        if (state.pendingTxn != null) {
            // Keep the generation locked unless the pending transaction classifies cleanly.
            PurchaseService.RecoveryResult recovery = PurchaseService.recoverPendingForUnlock(server);
            // The reason is computed from fresh state because recovery may have cleared or changed
            // pendingTxn.
            String blocked = pendingRecoveryBlockReason(recovery, mgr.state());
            if (blocked != null) return blocked;
        }
        // With contributors, the remaining lives come from the companion allowance.
        int remaining = mgr.state().contributors.isEmpty()
                ? LuckyTweaksBridge.remaining(server)
                : Math.max(0, Allowance.maxLives(mgr.state()) - LuckyTweaksBridge.usedCounter(server));
        RunState.State target = remaining > 0 ? RunState.State.ACTIVE : RunState.State.ENDED;
        try {
            mgr.mutateForUnlock("unlock: reconciliation clean, state -> " + target
                    + " (remaining=" + remaining + ")", s -> {
                // Only a LOCKED state is replaced, so the write leaves any other state as it is.
                if (s.state == RunState.State.LOCKED) s.state = target;
            });
        } catch (RuntimeException ex) {
            return "unlock failed: the run state still cannot be written (" + ex.getMessage() + ")";
        }
        // Reconciliation runs after the state leaves LOCKED, since it skips a locked state. Every
        // online player is then enforced so held players move to the mode the new state calls for.
        String summary = startupReconcile(server);
        for (ServerPlayer p : server.m_6846_().m_11314_()) enforceLifecycle(p);
        RalsaLinNet.syncAll(server);
        return "unlocked -> " + mgr.state().state + "; reconcile: " + summary;
    }

    /** Returns why LOCKED must stay, or {@code null} when the pending transaction classified cleanly. */
    static String pendingRecoveryBlockReason(
            PurchaseService.RecoveryResult recovery,
            RunState state) {
        if (recovery == PurchaseService.RecoveryResult.FAILED) {
            return "still locked: durable pending-transaction recovery failed; inspect the log and"
                    + " retry only after storage is healthy.";
        }
        // null is returned only when recovery is neither FAILED nor BLOCKED, and no locked pending
        // transaction is left in the fresh state.
        if (recovery != PurchaseService.RecoveryResult.BLOCKED
                && (state.pendingTxn == null || !state.pendingTxn.locked)) {
            return null;
        }
        return "still locked: the pending transaction is invalid or could not be classified from"
                + " playerdata. Inspect the buyer's .dat file, then retry.";
    }

    // ------------------------------------------------------------------
    // Dimension stages
    // ------------------------------------------------------------------

    /**
     * Latches the first entry of a roster member into the Nether or the End as a stage
     * flag and announces the newly unlocked materials.
     */
    public static void noteDimension(ServerPlayer player, ResourceKey<Level> to) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null || mgr.isLocked()) return;
        RunState state = mgr.state();
        // Only participants unlock new materials.
        if (!state.roster.contains(player.m_20148_())) return;
        // Only the two named dimension keys yield a flag. Any other destination returns without a
        // write.
        String flag = (to == Level.f_46429_) ? "nether" : (to == Level.f_46430_) ? "end" : null;
        // Once a flag is present it is never written again, so only the first entry announces.
        if (flag == null || state.stageFlags.contains(flag)) return;
        mgr.mutate("stage unlocked: " + flag + " (first entered by " + player.m_36316_().getName() + ")",
                s -> s.stageFlags.add(flag));
        LOGGER.info("[ralsalin] Stage '{}' unlocked; future life-exchange offers may draw from it.", flag);
        announce(server, "New life-exchange materials unlocked (" + flag + ").");
        RalsaLinNet.syncAll(server);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    public static List<ServerPlayer> onlineRoster(MinecraftServer server, RunState state) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (state.roster.contains(p.m_20148_())) out.add(p);
        }
        return out;
    }

    @Nullable
    private static ServerPlayer findOnline(List<ServerPlayer> online, UUID uuid) {
        for (ServerPlayer p : online) {
            // The lookup is linear and matches by UUID equality; an absent UUID gives null.
            if (p.m_20148_().equals(uuid)) return p;
        }
        return null;
    }

    public static GameType endedGameMode() {
        // Any configured value other than adventure, in any letter case, gives SPECTATOR.
        return "adventure".equalsIgnoreCase(RalsaLinConfig.ENDED_GAME_MODE.get())
                ? GameType.ADVENTURE : GameType.SPECTATOR;
    }

    public static void announce(MinecraftServer server, String message) {
        // When announcements are disabled, every caller's broadcast is silently skipped; logging
        // still happens.
        if (!RalsaLinConfig.ANNOUNCE_MESSAGES.get()) return;
        server.m_6846_().m_240416_(Component.m_237113_("[Lucky World] " + message), false);
    }
}
