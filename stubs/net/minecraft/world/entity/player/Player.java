// Stand-in for Minecraft's Player: a living entity with a GameProfile, an inventory and its menu, dropping its inventory on death.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Key under the Forge persistent data whose contents survive death and respawn. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory);

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level, 20);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() { return profile; }

    public Inventory m_150109_() { return inventory; }

    public String m_6302_() { return profile.getName(); }

    @Override
    public String name() { return profile.getName(); }

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    public abstract boolean m_20310_(int level);

    /** Shows a message to this player, in the action bar when actionBar is true. */
    public abstract void m_5661_(Component message, boolean actionBar);

    /** Creative and spectator players are invulnerable to everything but a kill. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if ((m_7500_() || m_5833_()) && !"genericKill".equals(source.m_19385_())) return false;
        return super.m_6469_(source, amount);
    }

    /** Drops the stack in front of the player; null for an empty stack. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(level, x, y + 1.32, z, stack);
        item.m_32060_();
        level.m_7967_(item);
        return item;
    }

    @Override
    protected void addDeathDrops(List<ItemEntity> drops) {
        for (ItemStack stack : inventory.removeAll()) drops.add(new ItemEntity(level, x, y + 1.32, z, stack));
    }

    /** A dead player stays until respawned. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128365_("Inventory", inventory.save());
        tag.m_128405_("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.m_128437_("Inventory", 10));
        inventory.selected = tag.m_128451_("SelectedItemSlot");
    }
}
