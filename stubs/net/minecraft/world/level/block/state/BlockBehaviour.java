// Stand-in for Minecraft's BlockBehaviour: block settings (Properties) and the default use behaviour.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** Right-click on the block; plain blocks do nothing. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        /**
         * Left null unless m_60918_ sets it; vanilla properties start with the stone sound set
         * instead.
         */
        public SoundType soundType;
        public ToIntFunction<BlockState> lightEmission = state -> 0;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public boolean noParticlesOnBreak;
        public boolean isAir;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties m_278166_(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        /** No break particles (a client-side effect only). */
        public Properties m_222994_() {
            this.noParticlesOnBreak = true;
            return this;
        }

        /** Marks the block as air: empty space. */
        public Properties air() {
            this.isAir = true;
            return this;
        }
    }
}
