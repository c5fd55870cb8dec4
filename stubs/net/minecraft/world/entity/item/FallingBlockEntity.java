// Stand-in for Minecraft's FallingBlockEntity: a block falling one block a tick, placed where it lands; it may hurt what it lands on.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private final BlockState state;
    /** Whether the block drops as an item when it cannot be placed. */
    public boolean f_31943_ = true;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax;
    private int fallDistance;

    private FallingBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(EntityType.FALLING_BLOCK, level);
        this.state = state;
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    /** Turns the block at pos into a falling entity and adds it to the level. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos, state);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    public void m_149656_(float damagePerDistance, int max) {
        hurtEntities = true;
        fallDamagePerDistance = damagePerDistance;
        fallDamageMax = max;
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos below = m_20183_().m_7495_();
        if (below.m_123342_() >= -64 && level.m_46859_(below)) {
            y -= 1;
            fallDistance++;
            return;
        }
        if (hurtEntities && fallDistance > 0) {
            float damage = Math.min((float) Math.floor(fallDistance * fallDamagePerDistance), fallDamageMax);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, m_20191_(), LivingEntity::m_6084_))
                target.m_6469_(level.m_269111_().source("anvil", null), damage);
        }
        if (level.m_46859_(m_20183_())) level.m_7731_(m_20183_(), state, 3);
        else if (f_31943_) level.m_7967_(new ItemEntity(level, x, y, z, new ItemStack(Item.byBlock(state.m_60734_()))));
        m_146870_();
    }
}
