// Stand-in for FTB Quests' TeamData: one FTB team's task progress in a quest file.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.data.TeamManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class TeamData {
    private final BaseQuestFile file;
    private final UUID teamId;
    private final Map<Long, Long> progress = new HashMap<>();

    TeamData(BaseQuestFile file, UUID teamId) {
        this.file = file;
        this.teamId = teamId;
    }

    /** The server quest file's data for the player's current FTB team, or null without quest file or team manager. */
    public static TeamData get(ServerPlayer player) {
        ServerQuestFile f = ServerQuestFile.INSTANCE;
        if (f == null || !FTBTeamsAPI.api().isManagerLoaded()) return null;
        return FTBTeamsAPI.api().getManager().getTeamForPlayer(player).map(t -> f.getOrCreateTeamData(t.getId())).orElse(null);
    }

    public UUID getTeamId() {
        return teamId;
    }

    public long getProgress(Task task) {
        return progress.getOrDefault(task.id, 0L);
    }

    /**
     * Progress is only kept in this map: unlike FTB Quests, nothing is saved or sent to clients,
     * and a completion just sends the current player a chat line.
     */
    public void setProgress(Task task, long value) {
        boolean was = isCompleted(task);
        progress.put(task.id, Math.max(0L, Math.min(value, task.getMaxProgress())));
        if (!was && isCompleted(task) && file instanceof ServerQuestFile s && s.currentPlayer != null) {
            s.currentPlayer.m_213846_(Component.m_237113_("Task completed: " + task.getType().getId()));
        }
    }

    public void resetProgress(Task task) {
        progress.remove(task.id);
    }

    public boolean isCompleted(Task task) {
        return getProgress(task) >= task.getMaxProgress();
    }

    public boolean isCompleted(Quest quest) {
        return quest.tasks.stream().allMatch(this::isCompleted);
    }

    public Collection<ServerPlayer> getOnlineMembers() {
        List<ServerPlayer> out = new ArrayList<>();
        TeamManager m = FTBTeamsAPI.api().getManager();
        Team team = m == null ? null : m.getTeamByID(teamId).orElse(null);
        if (team == null) return out;
        for (UUID id : team.getMembers()) {
            ServerPlayer p = m.getServer().m_6846_().m_11259_(id);
            if (p != null) out.add(p);
        }
        return out;
    }
}
