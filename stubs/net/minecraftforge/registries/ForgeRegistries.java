// Stand-in for Forge's ForgeRegistries: the registries the mod registers into or looks up (blocks and items are the vanilla registries).
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public final class ForgeRegistries {
    public static final ForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(Blocks.REGISTRY);
    public static final ForgeRegistry<Item> ITEMS = new ForgeRegistry<>(BuiltInRegistries.f_257033_);

    /** Registries that Forge only names by key; here the key is the registry itself. */
    public static final class Keys {
        public static final ForgeRegistry<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                new ForgeRegistry<>(new ResourceLocation("forge", "global_loot_modifier_serializers"));
    }
}
