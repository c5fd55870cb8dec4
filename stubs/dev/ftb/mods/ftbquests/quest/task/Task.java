// Stand-in for FTB Quests' Task: one task of a quest; progress lives in TeamData, 0..getMaxProgress().
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftblibrary.ui.Button;
import dev.ftb.mods.ftblibrary.util.TooltipList;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public abstract class Task {
    public final long id;
    private final Quest quest;

    public Task(long id, Quest quest) {
        this.id = id;
        this.quest = quest;
    }

    public abstract TaskType getType();

    public long getMaxProgress() {
        return 1L;
    }

    public boolean hideProgressNumbers() {
        return getMaxProgress() <= 1L;
    }

    public boolean checkOnLogin() {
        return true;
    }

    /** Ticks between automatic submissions; 0 = never. */
    public int autoSubmitOnPlayerTick() {
        return 0;
    }

    public boolean consumesResources() {
        return false;
    }

    public void submitTask(TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
    }

    public void addMouseOverText(TooltipList list, TeamData teamData) {
        if (!hideProgressNumbers()) {
            list.styledString(teamData.getProgress(this) + " / " + getMaxProgress(), ChatFormatting.GRAY);
        }
    }

    public void drawGUI(TeamData teamData, GuiGraphics graphics, int x, int y, int w, int h) {
        getType().getIcon().draw(graphics, x, y, w, h);
    }

    public MutableComponent getButtonText() {
        return Component.m_237113_("Submit");
    }

    /**
     * This stub's click only plays the sound and ignores canClick, while FTB Quests' Task, when
     * the button can be clicked, also sends a message asking the server to submit the task.
     */
    public void onButtonClicked(Button button, boolean canClick) {
        button.playClickSound();
    }
}
