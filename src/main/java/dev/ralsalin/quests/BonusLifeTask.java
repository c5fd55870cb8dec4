/*
 * Tooltip, badge-free button and click action for the bonus-life quest task, all driven by the
 * client's synced ClientRunState snapshot. The base class only calls addRalsaLinText once that
 * snapshot exists. A click always sends a claim request tagged with the snapshot's run id.
 */
package dev.ralsalin.quests;

import dev.ftb.mods.ftblibrary.ui.Button;
import dev.ftb.mods.ftblibrary.util.TooltipList;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ralsalin.client.ClientRunState;
import dev.ralsalin.net.RalsaLinNet;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code ralsalin:bonus_life} — clicking its button asks the server to claim the bonus life. The tooltip tells the player which condition
 * currently blocks the claim, so the quest reads as instructions rather than a dead button.
 */
public final class BonusLifeTask extends RalsaLinTaskBase {

    public BonusLifeTask(long id, Quest quest) {
        super(id, quest);
    }

    @Override
    public TaskType getType() {
        return RalsaLinTaskTypes.BONUS_LIFE;
    }

    @Override
    protected void addRalsaLinText(TooltipList list, TeamData teamData) {
        addLivesLine(list);
        list.blankLine();
        // The branch order decides the message. A non-member during an ENDED run sees the roster
        // line, not the closed-run line, because the roster check comes first. The last branch
        // covers an ACTIVE roster member who still cannot claim.
        if (ClientRunState.bonusClaimable()) {
            list.styledString("Click to claim your bonus life now.", ChatFormatting.GREEN);
        } else if (!ClientRunState.isRosterMember()) {
            list.styledString("Only participants can claim the bonus life.", ChatFormatting.GRAY);
        } else if (!"ACTIVE".equals(ClientRunState.state())) {
            list.styledString("Claims are closed while the run is " + ClientRunState.state() + ".", ChatFormatting.RED);
        } else {
            list.styledString("Complete the onboarding quest first, or this bonus was already claimed "
                    + "(bonus lives: " + ClientRunState.bonusLives() + ").", ChatFormatting.GRAY);
        }
    }

    @Override
    public MutableComponent getButtonText() {
        // This uses the same bonusClaimable flag as the tooltip's first branch, so the label and
        // tooltip always agree.
        return Component.m_237113_(ClientRunState.bonusClaimable() ? "Claim" : "Unavailable");
    }

    @Override
    public void onButtonClicked(Button button, boolean canClick) {
        button.playClickSound();
        // Neither canClick nor the claimable flag is checked here, so the request goes out on
        // every click.
        RalsaLinNet.sendClaimBonus(ClientRunState.runId());
    }
}
