/*
 * Tooltip, badge and button for the shared-lives status task. The tooltip breaks the ledger into
 * allowance, bonus, recovered and granted counts from ClientRunState. The badge shows livesText,
 * or "?" before the first sync. The button opens the exchange screen.
 */
package dev.ralsalin.quests;

import dev.ftb.mods.ftblibrary.ui.Button;
import dev.ftb.mods.ftblibrary.util.TooltipList;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ralsalin.client.ClientHooks;
import dev.ralsalin.client.ClientRunState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code ralsalin:lives_status} — shows the shared-lives ledger. The badge reads from the synced {@link ClientRunState}, or {@code "?"} before
 * the first sync.
 */
public final class LivesStatusTask extends RalsaLinTaskBase {

    public LivesStatusTask(long id, Quest quest) {
        super(id, quest);
    }

    @Override
    public TaskType getType() {
        return RalsaLinTaskTypes.LIVES_STATUS;
    }

    @Override
    protected void addRalsaLinText(TooltipList list, TeamData teamData) {
        addLivesLine(list);
        list.blankLine();
        // Each source of lives gets its own gray line, so the player can see where the shared
        // total comes from.
        list.styledString("Allowance: " + ClientRunState.contributorAllowanceText(),
                ChatFormatting.GRAY);
        list.styledString("  + " + ClientRunState.bonusLives() + " bonus",
                ChatFormatting.GRAY);
        list.styledString("  + " + ClientRunState.recoveries() + " recovered",
                ChatFormatting.GRAY);
        list.styledString("  + " + ClientRunState.adminGrants() + " granted",
                ChatFormatting.GRAY);
        list.blankLine();
        list.styledString("Click to open the Lucky World ledger", ChatFormatting.DARK_GRAY);
    }

    @Override
    public void drawGUI(TeamData teamData, GuiGraphics graphics, int x, int y, int w, int h) {
        super.drawGUI(teamData, graphics, x, y, w, h);
        // isSynced is checked again here because drawGUI is not covered by the base class's
        // tooltip guard.
        String text = ClientRunState.isSynced() ? ClientRunState.livesText() : "?";
        int colour = 0xFFFFFF;
        // Orange only when remaining is 0 or 1, the same range addLivesLine paints gold. Negative
        // values, such as -1, stay white.
        if (ClientRunState.isSynced() && ClientRunState.remaining() >= 0 && ClientRunState.remaining() <= 1) {
            colour = 0xFFAA00;
        }
        drawBadge(graphics, x, y, w, h, text, colour);
    }

    @Override
    public MutableComponent getButtonText() {
        // The label says "Ledger" even though the click opens the exchange screen.
        return Component.m_237113_("Ledger");
    }

    @Override
    public void onButtonClicked(Button button, boolean canClick) {
        button.playClickSound();
        // The ledger is shown in the exchange screen, so the button opens it.
        ClientHooks.openExchange();
    }
}
