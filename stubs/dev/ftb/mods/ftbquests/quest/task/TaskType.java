// Stand-in for FTB Quests' TaskType: a registered kind of task with its factory and editor icon.
package dev.ftb.mods.ftbquests.quest.task;

import java.util.function.Supplier;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.quest.Quest;
import net.minecraft.resources.ResourceLocation;

public final class TaskType {
    public interface Provider {
        Task create(long id, Quest quest);
    }

    private final ResourceLocation id;
    private final Provider provider;
    private final Supplier<Icon> icon;

    TaskType(ResourceLocation id, Provider provider, Supplier<Icon> icon) {
        this.id = id;
        this.provider = provider;
        this.icon = icon;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Task createTask(long taskId, Quest quest) {
        return provider.create(taskId, quest);
    }

    public Icon getIcon() {
        return icon.get();
    }
}
