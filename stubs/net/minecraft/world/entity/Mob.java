// Stand-in for Minecraft's Mob: a living entity with a target, a persistence flag and conversion into another type (no AI is modelled).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingConversionEvent;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean persistenceRequired;

    public Mob(EntityType<?> type, Level level, double maxHealth) {
        super(type, level, maxHealth);
    }

    public void m_6710_(LivingEntity target) { this.target = target; }

    public void m_21530_() { persistenceRequired = true; }

    /** Turns into a new mob of the type at the same place unless LivingConversionEvent.Pre is canceled; null then. */
    public <T extends Mob> T convertTo(EntityType<T> type) {
        if (MinecraftForge.EVENT_BUS.post(new LivingConversionEvent.Pre(this, type, ticks -> { }))) return null;
        T converted = type.m_20615_(level);
        converted.m_7678_(x, y, z, yRot, xRot);
        m_146870_();
        level.m_7967_(converted);
        return converted;
    }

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
