// Stand-in for Minecraft's Vex: with a limited life it starts taking damage once that life runs out.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Mob {
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<Vex> type, Level level) {
        super(type, level, 14);
    }

    public void m_33987_(int ticks) {
        hasLimitedLife = true;
        limitedLifeTicks = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (hasLimitedLife && m_6084_() && --limitedLifeTicks <= 0) {
            limitedLifeTicks = 20;
            m_6469_(level.m_269111_().source("starve", null), 1.0F);
        }
    }
}
