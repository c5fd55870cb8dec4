// Stand-in for Minecraft's BlockHitResult: where a player's click hit a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Only the block position can be read back; vanilla also has getters for location, direction and
 * inside.
 */
public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public BlockPos m_82425_() {
        return blockPos;
    }

    @Override
    public String toString() {
        return "BlockHitResult[" + blockPos + " " + direction + " at " + location + (inside ? " inside" : "") + "]";
    }
}
