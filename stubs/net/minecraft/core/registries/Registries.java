// Stand-in for Minecraft's Registries: keys naming the registries the mod refers to.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class Registries {
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.registryKey(new ResourceLocation("dimension"));
    public static final ResourceKey<Registry<Item>> ITEM = ResourceKey.registryKey(new ResourceLocation("item"));
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB = ResourceKey.registryKey(new ResourceLocation("creative_mode_tab"));
}
