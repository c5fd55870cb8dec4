/*
 * Tooltip, icon badge and button for the life-exchange quest task, reading only the synced
 * ClientRunState. The tooltip stops early for a locked or non-ACTIVE run. Otherwise it lists each
 * line of the current offer with its deposit progress. drawGUI counts completed lines for the
 * badge, and the button opens the exchange screen through ClientHooks.
 */
package dev.ralsalin.quests;

import dev.ftb.mods.ftblibrary.ui.Button;
import dev.ftb.mods.ftblibrary.util.TooltipList;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ralsalin.client.ClientHooks;
import dev.ralsalin.client.ClientRunState;
import dev.ralsalin.client.ItemLabels;
import dev.ralsalin.net.RunStateSyncPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code ralsalin:life_exchange} — opens the exchange and shows the current offer. The badge reads completed lines over the offer's total
 * lines.
 */
public final class LifeExchangeTask extends RalsaLinTaskBase {

    public LifeExchangeTask(long id, Quest quest) {
        super(id, quest);
    }

    @Override
    public TaskType getType() {
        return RalsaLinTaskTypes.LIFE_EXCHANGE;
    }

    @Override
    protected void addRalsaLinText(TooltipList list, TeamData teamData) {
        addLivesLine(list);
        list.blankLine();
        // Locked is tested before the state string, so a locked run shows only the operator
        // message. The early return also drops the closing "Click to open" hint.
        if (ClientRunState.isLocked()) {
            list.styledString("The run is LOCKED - an operator must resolve it.",
                    ChatFormatting.DARK_RED);
            return;
        }
        // Any state other than ACTIVE closes the exchange. The state name is printed as received.
        if (!"ACTIVE".equals(ClientRunState.state())) {
            list.styledString("Exchange closed while the run is " + ClientRunState.state() + ".",
                    ChatFormatting.RED);
            return;
        }
        List<RunStateSyncPacket.OfferLine> lines = ClientRunState.lines();
        if (lines.isEmpty()) {
            list.styledString("No offer yet - open the exchange to roll one.", ChatFormatting.GRAY);
        } else {
            // offerIndex is shown one-based, so an index of 0 reads "Offer #1".
            list.styledString("Offer #" + (ClientRunState.offerIndex() + 1)
                    + " (recoveries so far: " + ClientRunState.recoveries() + ")",
                    ChatFormatting.YELLOW);
            for (RunStateSyncPacket.OfferLine line : lines) {
                // Each line reads deposited/required plus the remaining count and item name, and
                // turns green once the line reports complete.
                list.styledString(line.deposited() + "/" + line.required() + " deposited ("
                                + line.remaining() + " remaining) \u2014 " + ItemLabels.name(line.itemId()).getString(),
                        line.complete() ? ChatFormatting.GREEN : ChatFormatting.WHITE);
            }
            list.styledString(ClientRunState.rerollGuidanceText(),
                    ChatFormatting.GRAY);
        }
        list.blankLine();
        list.styledString("Click to open the exchange", ChatFormatting.DARK_GRAY);
    }

    @Override
    public void drawGUI(TeamData teamData, GuiGraphics graphics, int x, int y, int w, int h) {
        super.drawGUI(teamData, graphics, x, y, w, h);
        // The badge is skipped before the first sync and when no offer exists, so it never shows
        // "0/0".
        if (!ClientRunState.isSynced()) return;
        List<RunStateSyncPacket.OfferLine> lines = ClientRunState.lines();
        if (lines.isEmpty()) return;
        int paid = 0;
        for (RunStateSyncPacket.OfferLine line : lines) {
            if (line.complete()) paid++;
        }
        // Example: with three lines of which two are complete the badge reads "2/3" in white. With
        // all three complete it reads "3/3" in green.
        drawBadge(graphics, x, y, w, h, paid + "/" + lines.size(),
                paid == lines.size() ? 0x55FF55 : 0xFFFFFF);
    }

    @Override
    public MutableComponent getButtonText() {
        return Component.m_237113_("Exchange");
    }

    @Override
    public void onButtonClicked(Button button, boolean canClick) {
        button.playClickSound();
        // The screen opens client-side with no state check here; the tooltip is the only guidance
        // shown.
        ClientHooks.openExchange();
    }
}
