// Stand-in for Minecraft's StructureTemplate: the blocks of a structure file (position, state, block-entity NBT).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    /** Reads structure NBT: "palette" of {Name} and "blocks" of {pos: [x, y, z], state: palette index, nbt}. */
    public void load(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        for (Tag entry : tag.m_128437_("palette", 10))
            palette.add(Blocks.REGISTRY.m_7745_(new ResourceLocation(((CompoundTag) entry).m_128461_("Name"))).m_49966_());
        blocks.clear();
        for (Tag entry : tag.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.m_128437_("pos", 3);
            blocks.add(new StructureBlockInfo(new BlockPos(coordinate(pos, 0), coordinate(pos, 1), coordinate(pos, 2)),
                    palette.get(block.m_128451_("state")), block.m_128441_("nbt") ? block.m_128469_("nbt") : null));
        }
    }

    private static int coordinate(ListTag pos, int index) {
        return ((NumericTag) pos.get(index)).value().intValue();
    }

    /**
     * The infos of one block type, placed with the settings at the offset. The NBT is the template's own
     * compound, so editing it edits the template.
     */
    public List<StructureBlockInfo> m_74603_(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (!info.f_74676_().m_60713_(block)) continue;
            BlockPos pos = settings.transform(info.f_74675_());
            found.add(new StructureBlockInfo(pos.m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_()), info.f_74676_(), info.f_74677_()));
        }
        return found;
    }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, @Nullable CompoundTag f_74677_) {
    }
}
