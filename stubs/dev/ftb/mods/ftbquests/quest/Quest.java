// Stand-in for FTB Quests' Quest: a quest of a quest file, holding its tasks in order.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

import dev.ftb.mods.ftbquests.quest.task.Task;

public class Quest {
    public final BaseQuestFile file;
    public final long id;
    public final List<Task> tasks = new ArrayList<>();

    Quest(BaseQuestFile file, long id) {
        this.file = file;
        this.id = id;
    }
}
