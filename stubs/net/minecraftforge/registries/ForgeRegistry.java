// Stand-in for Forge's IForgeRegistry/ForgeRegistry: Forge's name-based view of a vanilla Registry, refusing duplicate names.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    /** A registry of Forge's own, outside the vanilla ones. */
    ForgeRegistry(ResourceLocation name) {
        this(new Registry<>(ResourceKey.registryKey(name), null));
    }

    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    public boolean containsKey(ResourceLocation key) {
        return registry.m_7804_(key);
    }

    void register(ResourceLocation key, V value) {
        if (containsKey(key)) throw new IllegalStateException("Duplicate registration of " + key + " in " + registry);
        registry.register(key, value);
    }
}
