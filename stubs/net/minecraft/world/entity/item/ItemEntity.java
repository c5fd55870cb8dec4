// Stand-in for Minecraft's ItemEntity: an item stack lying in the world; after its pickup delay a touching player picks it up.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        m_6034_(x, y, z);
    }

    public ItemStack m_32055_() { return item; }

    public void m_32060_() { pickupDelay = 10; }

    @Override
    public void tick() {
        // Items never age or despawn in this stub, unlike Minecraft, which removes them after 6000
        // ticks.
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        for (Player player : level.m_6443_(Player.class, m_20191_().m_82400_(1), p -> p.m_6084_() && !p.m_5833_())) {
            player.m_150109_().m_36054_(item);
            if (item.m_41619_()) {
                m_146870_();
                return;
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        tag.m_128376_("PickupDelay", (short) pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        pickupDelay = tag.m_128451_("PickupDelay");
    }
}
