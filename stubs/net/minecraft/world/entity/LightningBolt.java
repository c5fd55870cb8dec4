// Stand-in for Minecraft's LightningBolt: strikes living entities within 3 blocks on its first tick, then fades.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (life == 2) {
            for (LivingEntity target : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(3), LivingEntity::m_6084_))
                target.m_6469_(level.m_269111_().source("lightningBolt", null), 5.0F);
        }
        if (--life <= 0) m_146870_();
    }
}
