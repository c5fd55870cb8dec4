/*
 * Shows the victory companion task in the quest book, with its tooltip text and button label
 * following the client's copy of the run's won flag. Its completion is not driven from here:
 * QuestPresentation sets its progress to 1 for each team once the server's run state is won.
 */
package dev.ralsalin.quests;

import dev.ftb.mods.ftblibrary.ui.Button;
import dev.ftb.mods.ftblibrary.util.TooltipList;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ralsalin.client.ClientRunState;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class VictoryTask extends RalsaLinTaskBase {

    public VictoryTask(long id, Quest quest) {
        super(id, quest);
    }

    @Override
    public TaskType getType() {
        return RalsaLinTaskTypes.VICTORY;
    }

    @Override
    protected void addRalsaLinText(TooltipList list, TeamData teamData) {
        addLivesLine(list);
        list.blankLine();
        // Branches on the client's won flag rather than on teamData, so the text tracks run state
        // and not this task's own progress.
        if (ClientRunState.won()) {
            list.styledString("The Ender Dragon has fallen. Run complete.", ChatFormatting.LIGHT_PURPLE);
        } else {
            list.styledString("Kill the End's own Ender Dragon. Summoned dragons do not count.",
                    ChatFormatting.GRAY);
        }
    }

    @Override
    public MutableComponent getButtonText() {
        return Component.m_237113_(ClientRunState.won() ? "Won" : "Pending");
    }

    @Override
    public void onButtonClicked(Button button, boolean canClick) {
        // Clicking only plays a sound and changes no progress.
        button.playClickSound();
    }
}
