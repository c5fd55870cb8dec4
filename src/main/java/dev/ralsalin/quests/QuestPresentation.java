package dev.ralsalin.quests;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Mirrors the run state onto the RalsaLin companion quest tasks:
 *
 * <ul>
 *   <li><b>Status, bonus life, victory.</b> Completed once for every team with an online
 *       member: status always, bonus life once any bonus has been claimed, victory once the
 *       run is won.</li>
 *   <li><b>Life exchange.</b> Presented again each time the run's recovery counter rises
 *       (while the run isn't locked): the task is reset if it already has progress, then set
 *       to progress 1.</li>
 * </ul>
 *
 * <p>Everything here is defensive: if the quest file is missing or any call throws, the pass
 * is skipped rather than failing.
 */
public final class QuestPresentation {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Per-team last-presented recoveries count, used to detect a new recovery. */
    private static final Map<UUID, Integer> PRESENTED_RECOVERIES = new HashMap<>();

    /**
     * Logs the missing-file message at most once, until clear() re-arms it.
     */
    private static boolean warnedNoFile = false;

    private QuestPresentation() {}

    /**
     * True iff the player is alive, not spectating, and their team has completed the
     * prerequisite quest for the bonus life.
     */
    public static boolean bonusPrerequisiteMet(ServerPlayer player) {
        if (player == null || player.m_21224_() || player.m_5833_()) return false;
        try {
            ServerQuestFile file = ServerQuestFile.INSTANCE;
            TeamData team = TeamData.get(player);
            if (file == null || team == null) { return false; }
            // Prerequisite quest that gates the bonus life.
            Quest prerequisite = file.getQuest(2306125583702032384L);
            return prerequisite != null && team.isCompleted(prerequisite);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Drop the per-team caches so the next run starts clean. */
    public static void clear() {
        PRESENTED_RECOVERIES.clear();
        warnedNoFile = false;
    }

    /**
     * One presentation pass. Reconciles visible progress for all four RalsaLin task types on
     * every team that has an online member. Early-returns if there is nothing to present.
     */
    public static void refresh(MinecraftServer server) {
        if (server == null || !server.m_18695_()) { return; }
        RunStateManager mgr;
        // Any failure to reach the run state skips the pass without logging.
        try { mgr = RunStateManager.get(server); } catch (Throwable t) { return; }
        if (mgr == null) { return; }
        if (!RalsaLinTaskTypes.isRegistered()) { return; }

        ServerQuestFile file;
        try { file = ServerQuestFile.INSTANCE; } catch (Throwable t) { return; }
        if (file == null) {
            if (!warnedNoFile) {
                warnedNoFile = true;
                LOGGER.debug("[ralsalin] Quest presentation skipped: no ServerQuestFile yet.");
            }
            return;
        }

        RunState state = mgr.state();
        boolean locked = mgr.isLocked();

        List<LivesStatusTask> status = new ArrayList<>();
        List<LifeExchangeTask> exchange = new ArrayList<>();
        List<BonusLifeTask> bonus = new ArrayList<>();
        List<VictoryTask> victory = new ArrayList<>();
        try {
            // Each task lands in at most one list, checked in this order.
            for (Object o : file.getAllTasks()) {
                if (o instanceof LivesStatusTask t) { status.add(t); }
                else if (o instanceof LifeExchangeTask t) { exchange.add(t); }
                else if (o instanceof BonusLifeTask t) { bonus.add(t); }
                else if (o instanceof VictoryTask t) { victory.add(t); }
            }
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] Could not enumerate FTB tasks for presentation.", t);
            return;
        }
        // Stop before touching team data when no RalsaLin task exists in the file.
        if (status.isEmpty() && exchange.isEmpty() && bonus.isEmpty() && victory.isEmpty()) {
            return;
        }

        List<TeamData> teams = new ArrayList<>();
        try {
            // Entries that aren't TeamData are ignored.
            for (Object o : file.getAllTeamData()) if (o instanceof TeamData td) teams.add(td);
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] Could not enumerate FTB team data for presentation.", t);
            return;
        }

        for (TeamData td : teams) {
            ServerPlayer context = firstOnline(td);
            // An offline team keeps its stored baseline, so recoveries made while it's away are
            // presented once, as a single step, when a member returns.
            if (context == null) { continue; }
            // A failure on one team is logged and doesn't stop the remaining teams.
            try { presentTeam(file, td, context, state, locked, status, exchange, bonus, victory); }
            catch (Throwable t) {
                LOGGER.warn("[ralsalin] Quest presentation failed for team {}.", safeTeamId(td), t);
            }
        }
    }

    /**
     * Presents one team. Status/bonus/victory tasks complete once they're earned. The
     * life-exchange task is presented again for each new recovery while the run isn't locked:
     * its progress is reset if it has any, then set to 1.
     */
    private static void presentTeam(ServerQuestFile file, TeamData td, ServerPlayer context,
                                    RunState state, boolean locked,
                                    List<LivesStatusTask> status, List<LifeExchangeTask> exchange,
                                    List<BonusLifeTask> bonus, List<VictoryTask> victory) {
        UUID teamId = safeTeamId(td);

        for (LivesStatusTask t : status) { completeOnce(file, td, context, t); }
        if (!state.bonusClaims.isEmpty()) {
            for (BonusLifeTask t : bonus) { completeOnce(file, td, context, t); }
        }
        if (state.won) {
            for (VictoryTask t : victory) { completeOnce(file, td, context, t); }
        }

        // The first sighting stores the current count without presenting. Example: seen first at
        // 2, the baseline becomes 2 and nothing shows; a rise to 3 presents once; a jump from 3 to
        // 5 also presents only once.
        int presented = PRESENTED_RECOVERIES.computeIfAbsent(teamId, k -> state.recoveries);
        // While locked the baseline isn't advanced, so a recovery made during the lock is
        // presented after it lifts.
        if (!locked && state.recoveries > presented) {
            for (LifeExchangeTask t : exchange) {
                file.withPlayerContext(context, () -> {
                    // Reset first so the task can complete again.
                    if (td.isCompleted(t) || td.getProgress(t) > 0L) { td.resetProgress(t); }
                    td.setProgress(t, 1L);
                });
            }
            // Written only after every exchange task succeeded. If one throws, the baseline stays
            // put and the next pass resets and presents again.
            PRESENTED_RECOVERIES.put(teamId, state.recoveries);
            LOGGER.debug("[ralsalin] Presented recovery #{} to team {}.", state.recoveries, teamId);
        } else if (state.recoveries < presented) {
            // Counter dropped: re-sync the baseline without presenting.
            PRESENTED_RECOVERIES.put(teamId, state.recoveries);
        }
    }

    /** Completes a task unless it's already done. */
    private static void completeOnce(ServerQuestFile file, TeamData td, ServerPlayer context, Task task) {
        // Skipping completed tasks keeps repeated passes from rewriting their progress.
        if (td.isCompleted(task)) { return; }
        file.withPlayerContext(context, () -> td.setProgress(task, 1L));
    }

    /**
     * First online member that is a ServerPlayer, or null if there is none or listing fails.
     */
    private static ServerPlayer firstOnline(TeamData td) {
        try {
            Iterator<?> iterator = td.getOnlineMembers().iterator();
            while (iterator.hasNext()) {
                if (iterator.next() instanceof ServerPlayer p) { return p; }
            }
        } catch (Throwable ignored) { }
        return null;
    }

    private static UUID safeTeamId(TeamData td) {
        try {
            UUID id = td.getTeamId();
            return id == null ? new UUID(0L, 0L) : id;
        } catch (Throwable t) {
            return new UUID(0L, 0L);
        }
    }
}
