package dev.ralsalin.quests;

import dev.ftb.mods.ftblibrary.util.TooltipList;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ralsalin.client.ClientRunState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Shared base of the Lucky World companion task types: all are view tasks. They never complete from the player's inventory; progress is pinned
 * at 0/1 with numbers hidden, auto-submit off, and {@link #submitTask} a no-op.
 *
 * <p>Every read goes through {@link ClientRunState}; until it has been synced, the tooltip only says that it is waiting for the server.
 */
public abstract class RalsaLinTaskBase extends Task {

    protected RalsaLinTaskBase(long id, Quest quest) {
        super(id, quest);
    }

    @Override
    public long getMaxProgress() {
        // With a maximum of 1 and no submission ever recording progress, these tasks stay at 0/1.
        return 1L;
    }

    @Override
    public boolean hideProgressNumbers() {
        return true;
    }

    @Override
    public boolean checkOnLogin() {
        return false;
    }

    @Override
    public int autoSubmitOnPlayerTick() {
        // Returning 0 keeps auto-submit off, matching the no-op submitTask.
        return 0;
    }

    /** View tasks take no items. */
    @Override
    public boolean consumesResources() {
        return false;
    }

    @Override
    public void submitTask(TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
        // view task: no-op
    }

    @Override
    public void addMouseOverText(TooltipList list, TeamData teamData) {
        // Subclasses rely on this guard: addRalsaLinText only runs once a snapshot has been
        // synced.
        if (!ClientRunState.isSynced()) {
            list.styledString("Lucky World: waiting for the server\u2026", ChatFormatting.GRAY);
            return;
        }
        addRalsaLinText(list, teamData);
    }

    /** Task-specific tooltip body; only called with a synced snapshot. */
    protected abstract void addRalsaLinText(TooltipList list, TeamData teamData);

    /** Shared tooltip line for the lives ledger, colour-coded by run state. */
    protected static void addLivesLine(TooltipList list) {
        String state = ClientRunState.state();
        ChatFormatting colour = ChatFormatting.GREEN;
        // Precedence is locked, then ENDED or RETIRED, then low lives; a negative remaining count
        // stays green.
        if (ClientRunState.isLocked()) {
            colour = ChatFormatting.DARK_RED;
        } else if ("ENDED".equals(state) || "RETIRED".equals(state)) {
            colour = ChatFormatting.RED;
        } else if (ClientRunState.remaining() >= 0 && ClientRunState.remaining() <= 1) {
            colour = ChatFormatting.GOLD;
        }
        list.styledString("Shared lives: " + ClientRunState.livesText() + "  [" + state + "]", colour);
        if (ClientRunState.won()) {
            list.styledString("VICTORY - the Ender Dragon is dead", ChatFormatting.LIGHT_PURPLE);
        }
        String note = ClientRunState.note();
        // Null and empty notes add no line.
        if (note != null && !note.isEmpty()) {
            list.styledString("(" + note + ")", ChatFormatting.DARK_GRAY);
        }
    }

    /**
     * Draw a small half-scale text badge in the bottom-right corner of the task icon.
     */
    protected static void drawBadge(GuiGraphics graphics, int x, int y, int w, int h, String text, int colour) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while either of these is null or the text is empty.
        if (mc == null || mc.f_91062_ == null || text == null || text.isEmpty()) {
            return;
        }
        float scale = 0.5f;
        int tw = mc.f_91062_.m_92895_(text);
        graphics.m_280168_().m_85836_();
        // The right edge sits 1 pixel inside the icon and the half-height line at its bottom: for
        // w = 16 and tw = 12, x + 16 - 6 - 1 = x + 9, and y + h - 4.5. Depth 200 puts it in front
        // of the icon drawn by super.drawGUI.
        graphics.m_280168_().m_252880_(x + w - tw * scale - 1.0f, y + h - 9.0f * scale, 200.0f);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        graphics.m_280056_(mc.f_91062_, text, 0, 0, colour, true);
        graphics.m_280168_().m_85849_();
    }
}
