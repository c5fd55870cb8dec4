// Stand-in for FTB Quests' quest file base: quests by id, their tasks, and per-team progress data.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;
import net.minecraft.resources.ResourceLocation;

/**
 * Quests and team data live only in these in-memory maps, while FTB Quests loads its quest file
 * from disk and persists team progress.
 */
public abstract class BaseQuestFile {
    private final Map<Long, Quest> quests = new LinkedHashMap<>();
    private final Map<UUID, TeamData> teamData = new LinkedHashMap<>();

    public Quest getQuest(long id) {
        return quests.get(id);
    }

    public Quest addQuest(long id) {
        return quests.computeIfAbsent(id, k -> new Quest(this, k));
    }

    public Task addTask(Quest quest, long id, ResourceLocation type) {
        TaskType t = TaskTypes.TYPES.get(type.toString());
        if (t == null) throw new IllegalArgumentException("Unknown task type " + type);
        Task task = t.createTask(id, quest);
        quest.tasks.add(task);
        return task;
    }

    public List<Task> getAllTasks() {
        List<Task> out = new ArrayList<>();
        for (Quest q : quests.values()) out.addAll(q.tasks);
        return out;
    }

    public Collection<TeamData> getAllTeamData() {
        return teamData.values();
    }

    public TeamData getOrCreateTeamData(UUID teamId) {
        return teamData.computeIfAbsent(teamId, k -> new TeamData(this, k));
    }
}
