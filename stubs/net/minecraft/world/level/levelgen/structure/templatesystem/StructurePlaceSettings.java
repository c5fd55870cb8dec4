// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed; the defaults (no mirror, no rotation).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;

public class StructurePlaceSettings {
    /** Where a template-relative position lands before the placement offset: unchanged without mirror/rotation. */
    public BlockPos transform(BlockPos pos) {
        return pos;
    }
}
