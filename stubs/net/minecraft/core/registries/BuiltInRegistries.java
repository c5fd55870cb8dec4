// Stand-in for Minecraft's BuiltInRegistries: the static registries (items, creative tabs) that other stand-ins fill.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static final Registry<Registry<?>> f_257047_ = new Registry<>(ResourceKey.registryKey(new ResourceLocation("root")), null);
    public static final Registry<Item> f_257033_ = add(new Registry<>(Registries.ITEM, new ResourceLocation("air")));
    public static final Registry<CreativeModeTab> f_279662_ = add(new Registry<>(Registries.CREATIVE_MODE_TAB, null));

    private static <T> Registry<T> add(Registry<T> registry) {
        return f_257047_.register(registry.key().m_135782_(), registry);
    }
}
