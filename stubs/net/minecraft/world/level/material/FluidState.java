// Stand-in for Minecraft's FluidState: the fluid in a block; only the empty fluid is modelled.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    /** The block left behind when the block holding this fluid is removed. */
    public BlockState legacyBlock() {
        return Blocks.f_50016_.m_49966_();
    }
}
