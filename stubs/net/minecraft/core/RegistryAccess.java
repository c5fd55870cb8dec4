// Stand-in for Minecraft's RegistryAccess: a lookup of registries by their key, here backed by a registry of registries.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    static RegistryAccess m_206165_(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @SuppressWarnings("unchecked")
            @Override public <E> Registry<E> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return (Registry<E>) registries.m_7745_(key.m_135782_());
            }
        };
    }

    /** The registry with this key, or null. */
    <E> Registry<E> registry(ResourceKey<? extends Registry<? extends E>> key);
}
