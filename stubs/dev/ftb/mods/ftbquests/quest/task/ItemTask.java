// Stand-in for FTB Quests' item task: progress is how many of the item the player holds (checked at login and every second), up to count.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemTask extends Task {
    public Item item = Items.f_41852_;
    public long count = 1L;

    public ItemTask(long id, Quest quest) {
        super(id, quest);
    }

    @Override
    public TaskType getType() {
        return TaskTypes.ITEM;
    }

    @Override
    public long getMaxProgress() {
        return count;
    }

    @Override
    public int autoSubmitOnPlayerTick() {
        return 20;
    }

    /** Progress only rises: items put away after counting keep it. */
    @Override
    public void submitTask(TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
        Inventory inv = player.m_150109_();
        long held = 0;
        for (int slot = 0; slot < inv.m_6643_(); slot++) if (inv.m_8020_(slot).m_150930_(item)) held += inv.m_8020_(slot).m_41613_();
        if (held > teamData.getProgress(this)) teamData.setProgress(this, held);
    }
}
