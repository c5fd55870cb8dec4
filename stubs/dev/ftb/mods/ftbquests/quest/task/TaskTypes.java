// Stand-in for FTB Quests' TaskTypes: the registry of task types by id.
package dev.ftb.mods.ftbquests.quest.task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import dev.ftb.mods.ftblibrary.icon.Icon;
import net.minecraft.resources.ResourceLocation;

public final class TaskTypes {
    public static final Map<String, TaskType> TYPES = new LinkedHashMap<>();
    public static final TaskType ITEM = register(new ResourceLocation("ftbquests", "item"), ItemTask::new, Icon::empty);

    public static TaskType register(ResourceLocation id, TaskType.Provider provider, Supplier<Icon> icon) {
        if (TYPES.containsKey(id.toString())) throw new IllegalStateException("Task type already registered: " + id);
        TaskType type = new TaskType(id, provider, icon);
        TYPES.put(id.toString(), type);
        return type;
    }
}
