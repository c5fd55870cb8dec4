package dev.ralsalin.quests;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.lives.RunLifecycle;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Keeps the run's roster on one FTB Teams party (one quest-progress scope). The party is
 * adopted from, or created around, an online roster member, marked free to join, and every
 * other online roster member who isn't an observer is joined to it.
 */
public final class SharedQuestTeam {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Retry cadence for members whose join failed. */
    private static final long RETRY_MILLIS = 5_000L;
    /** Minimum spacing between passes unless forced or dirty. */
    private static final long IDLE_PASS_MILLIS = 1_000L;

    /**
     * Starts true so the first pass after load or clear() ignores the throttle.
     */
    private static volatile boolean dirty = true;
    private static long lastPass = 0L;
    /**
     * Per-player earliest time for the next join attempt, in epoch millis. Removed on a successful
     * join or by clear().
     */
    private static final Map<UUID, Long> NEXT_ATTEMPT = new HashMap<>();

    /** Human-readable result of the last pass, surfaced by {@link #describe}. */
    private static volatile String lastSummary = "not run yet";

    private SharedQuestTeam() {}

    /** Mark the party configuration dirty so the next pass runs regardless of the throttle. */
    public static void markDirty() {
        dirty = true;
    }

    /** Reset retry timers and pass state. */
    public static void clear() {
        dirty = true;
        lastPass = 0L;
        NEXT_ATTEMPT.clear();
        lastSummary = "not run yet";
    }

    /** Human-readable outcome of the last reconcile pass. */
    public static String lastSummary() {
        return lastSummary;
    }

    /**
     * One reconciliation pass: establish the party if needed and join every online roster member
     * not already on it. Early-returns unless forced, dirty, or the throttle elapsed.
     * Only runs on the server thread.
     */
    public static void reconcile(MinecraftServer server, boolean force) {
        if (server == null || !server.m_18695_()) return;
        if (!RalsaLinConfig.sharedPartyEnabled()) return;
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null || mgr.isLocked()) return;
        RunState state = mgr.state();
        if (state.state == RunState.State.RETIRED) return;

        long now = System.currentTimeMillis();
        // Example: after a pass at 10_000, an unforced clean call at 10_400 returns, and one at
        // 11_000 runs.
        if (!force && !dirty && now - lastPass < IDLE_PASS_MILLIS) return;
        // Cleared before the work so that failures during this pass can set it again.
        dirty = false;
        lastPass = now;

        // lastPass is already stamped, so while FTB Teams is absent this message is refreshed at
        // most once a second.
        if (!FtbTeamsBridge.isLoaded()) {
            lastSummary = "FTB Teams manager not loaded";
            return;
        }
        try {
            run(server, mgr, state, now);
        } catch (Throwable t) {
            // a failed pass marks itself dirty and is retried
            LOGGER.warn("[ralsalin] Shared party reconcile failed; will retry.", t);
            lastSummary = "failed: " + t;
            dirty = true;
        }
    }

    private static void run(MinecraftServer server, RunStateManager mgr, RunState state, long now) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        Map<UUID, ServerPlayer> byId = new HashMap<>();
        // Copied so that adding online observers never changes the run state's set.
        Set<UUID> observers = new HashSet<>(state.observers);
        List<SharedTeamPlanner.Seen> seen = new ArrayList<>();
        for (ServerPlayer p : players) {
            byId.put(p.m_20148_(), p);
            // Observers are never joined.
            if (RunLifecycle.isObserver(state, p)) observers.add(p.m_20148_());
            Team t = FtbTeamsBridge.teamOf(p);
            seen.add(new SharedTeamPlanner.Seen(p.m_20148_(), t == null ? null : t.getId(),
                    t != null && t.isPartyTeam(), t != null && t.isPlayerTeam()));
        }

        // Re-validate the recorded party against the live manager.
        Team recorded = state.sharedTeamId == null ? null : FtbTeamsBridge.teamById(state.sharedTeamId);
        // A recorded id that no longer resolves to a valid party is treated as unrecorded, so the
        // planner may adopt or create instead.
        boolean valid = recorded != null && recorded.isPartyTeam() && recorded.isValid();
        Collection<UUID> members = valid ? FtbTeamsBridge.members(recorded) : List.of();

        SharedTeamPlanner.Plan plan = SharedTeamPlanner.plan(state.roster, observers, seen, state.sharedTeamId, valid, members);
        Team party = valid ? recorded : null;
        switch (plan.establish()) {
            case ADOPT -> {
                party = FtbTeamsBridge.teamById(plan.partyId());
                // Recorded only if the id still resolves. Otherwise party stays null and the pass
                // is retried below.
                if (party != null) record(server, mgr, party, "adopted via " + name(byId, plan.anchor()));
            }
            case CREATE -> {
                ServerPlayer anchor = byId.get(plan.anchor());
                Team own = anchor == null ? null : FtbTeamsBridge.teamOf(anchor);
                // re-check the anchor's current team right before creating the party
                if (own != null && own.isPlayerTeam()) {
                    party = FtbTeamsBridge.createParty(anchor, RalsaLinConfig.partyName());
                    if (party != null) record(server, mgr, party, "created by " + name(byId, plan.anchor()));
                }
            }
            // Not marked dirty: the next attempt waits for the idle throttle or a markDirty().
            case NONE -> { lastSummary = "no eligible participant online"; return; }
            case KEEP -> { }
        }
        if (party == null) {
            lastSummary = "party not established yet (see log)";
            dirty = true;
            return;
        }

        // Applied on every pass with a party, KEEP included.
        FtbTeamsBridge.migrateLegacyBranding(party, RalsaLinConfig.partyName());
        FtbTeamsBridge.setFreeToJoin(party);

        int joined = 0;
        int failed = 0;
        int deferred = 0;
        for (UUID id : plan.toJoin()) {
            ServerPlayer p = byId.get(id);
            // A player who went offline is skipped without starting a cooldown.
            if (p == null) continue;
            Long next = NEXT_ATTEMPT.get(id);
            if (next != null && now < next) {
                deferred++;
                continue;
            }
            // Stamped before the attempt, so a failed or throwing join waits RETRY_MILLIS.
            // Example: a failure at 20_000 is not retried before 25_000.
            NEXT_ATTEMPT.put(id, now + RETRY_MILLIS);

            // Any other online party member can serve as the helper for the join.
            ServerPlayer helper = onlineMember(party, players, id);
            if (FtbTeamsBridge.joinParty(party, p, helper)) {
                joined++;
                NEXT_ATTEMPT.remove(id);
                LOGGER.info("[ralsalin] {} joined the shared quest party {}.", p.m_36316_().getName(), party.getId());
            } else {
                failed++;
                // Dirty bypasses the idle throttle, but this player stays deferred until their
                // cooldown ends.
                dirty = true; // failure → retry after the cooldown
            }
        }
        lastSummary = "party " + party.getId() + " members=" + FtbTeamsBridge.members(party).size()
                + " joined=" + joined + " failed=" + failed + " deferred=" + deferred;
    }

    private static void record(MinecraftServer server, RunStateManager mgr, Team party, String how) {
        UUID id = party.getId();
        mgr.mutate("shared quest party " + id + " (" + how + ")", s -> s.sharedTeamId = id);
        LOGGER.info("[ralsalin] Shared quest party {} {}.", id, how);
        // Announced on every adopt or create, not just the first.
        RunLifecycle.announce(server, "Shared quest party ready: everyone's quest progress is now one tree.");
    }

    /**
     * Logout housekeeping: when the party's current owner logs off, hand ownership to the next
     * online party member.
     */
    public static void onLogout(ServerPlayer leaving) {
        MinecraftServer server = leaving.m_20194_();
        if (server == null || !RalsaLinConfig.sharedPartyEnabled()) return;
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null || mgr.state().sharedTeamId == null) return;
        Team party = FtbTeamsBridge.teamById(mgr.state().sharedTeamId);
        if (party == null || !party.isPartyTeam()) return;

        List<UUID> online = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) online.add(p.m_20148_());
        // Null unless the leaving player is the current owner.
        UUID next = SharedTeamPlanner.successor(leaving.m_20148_(), party.getOwner(), online, FtbTeamsBridge.members(party));
        ServerPlayer to = next == null ? null : server.m_6846_().m_11259_(next);
        if (to != null && FtbTeamsBridge.transferOwnership(party, leaving, to)) {
            LOGGER.info("[ralsalin] Shared party ownership moved to {} (owner logged out).", to.m_36316_().getName());
        }
        // Set even when ownership didn't move.
        dirty = true; // re-run reconciliation on the next pass
    }

    /** Operator readout of the shared party state. */
    public static List<String> describe(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) {
            out.add("no run state");
            return out;
        }
        RunState s = mgr.state();
        out.add("shared party: " + (s.sharedTeamId == null ? "none yet" : s.sharedTeamId)
                + "  enabled=" + RalsaLinConfig.sharedPartyEnabled()
                + "  ftbteams=" + FtbTeamsBridge.isLoaded());
        Team party = s.sharedTeamId == null ? null : FtbTeamsBridge.teamById(s.sharedTeamId);
        if (party != null) {
            out.add("  owner=" + party.getOwner() + " members=" + FtbTeamsBridge.members(party).size()
                    + " valid=" + party.isValid() + " party=" + party.isPartyTeam());
            for (UUID m : FtbTeamsBridge.members(party)) {
                out.add("  - " + m + (s.roster.contains(m) ? " [roster]" : " [not on roster]"));
            }
        }
        for (UUID r : s.roster) {
            // Observers on the roster are listed here too. Every roster entry is listed when no
            // party resolves.
            if (party != null && FtbTeamsBridge.members(party).contains(r)) continue;
            out.add("  missing: " + r);
        }
        out.add("last pass: " + lastSummary);
        return out;
    }

    @Nullable
    private static ServerPlayer onlineMember(Team party, List<ServerPlayer> players, UUID exclude) {
        Collection<UUID> members = FtbTeamsBridge.members(party);
        for (ServerPlayer p : players) {
            // First match in the server's player order.
            if (!p.m_20148_().equals(exclude) && members.contains(p.m_20148_())) return p;
        }
        return null;
    }

    private static String name(Map<UUID, ServerPlayer> byId, @Nullable UUID id) {
        ServerPlayer p = id == null ? null : byId.get(id);
        // Falls back to the id's text, "null" when there is no id.
        return p == null ? String.valueOf(id) : p.m_36316_().getName();
    }
}
