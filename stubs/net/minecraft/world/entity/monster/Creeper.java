// Stand-in for Minecraft's Creeper: once ignited its fuse burns down and it explodes (bigger when powered).
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob {
    private boolean powered;
    private boolean ignited;
    private int fuse = 30;
    private int swell;

    public Creeper(EntityType<Creeper> type, Level level) {
        super(type, level, 20);
    }

    public void m_32312_() { ignited = true; }

    @Override
    public void tick() {
        super.tick();
        if (ignited && m_6084_() && ++swell >= fuse) {
            dead = true;
            // No lingering effect cloud is left behind here, unlike Minecraft's creeper when it
            // carries potion effects.
            level.m_255391_(this, x, y, z, powered ? 6.0F : 3.0F, false, Level.ExplosionInteraction.MOB);
            m_146870_();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128379_("powered", powered);
        tag.m_128376_("Fuse", (short) fuse);
        tag.m_128379_("ignited", ignited);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        powered = tag.m_128471_("powered");
        if (tag.m_128441_("Fuse")) fuse = tag.m_128451_("Fuse");
        ignited = tag.m_128471_("ignited");
    }
}
