// Stand-in for Minecraft's Registry: values keyed by ResourceLocation, with reverse lookup and an optional default entry.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /** defaultKey: entry returned for unknown ids (and its id for unknown values), or null for none. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * This stub never freezes, so entries can be added at any time; Minecraft's registries refuse
     * registration once frozen.
     */
    public <V extends T> V register(ResourceLocation location, V value) {
        T old = byLocation.put(location, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, location);
        return value;
    }

    public T m_7745_(ResourceLocation location) {
        T value = location == null ? null : byLocation.get(location);
        return value != null || defaultKey == null ? value : byLocation.get(defaultKey);
    }

    public T m_6246_(ResourceKey<T> resourceKey) { return byLocation.get(resourceKey.m_135782_()); }

    public ResourceLocation m_7981_(T value) {
        ResourceLocation location = byValue.get(value);
        return location != null ? location : defaultKey;
    }

    public boolean m_7804_(ResourceLocation location) { return byLocation.containsKey(location); }

    @Override public Iterator<T> iterator() { return byLocation.values().iterator(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
