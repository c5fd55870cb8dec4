// Stand-in for Minecraft's Blocks: the vanilla blocks the mod uses, in a block registry keyed by id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    /** All blocks by id; unknown ids give air. Mods' blocks are registered here too. */
    public static final Registry<Block> REGISTRY = new Registry<>(ResourceKey.registryKey(new ResourceLocation("block")), new ResourceLocation("air"));

    public static final Block f_50016_ = register("air", BlockBehaviour.Properties.m_284310_().air());
    public static final Block f_50069_ = register("stone", BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F));
    public static final Block f_50322_ = register("anvil", BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 1200.0F));
    public static final Block f_50678_ = register("jigsaw", BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F));

    private static Block register(String id, BlockBehaviour.Properties properties) {
        return REGISTRY.register(new ResourceLocation("minecraft", id), new Block(properties));
    }
}
