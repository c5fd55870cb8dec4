// Stand-in for Minecraft's Mob: a living entity with a target and a persistence flag (no AI is modelled).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean persistenceRequired;

    public Mob(EntityType<?> type, Level level, double maxHealth) {
        super(type, level, maxHealth);
    }

    public void m_6710_(LivingEntity target) { this.target = target; }

    public LivingEntity getTarget() { return target; }

    public void m_21530_() { persistenceRequired = true; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
