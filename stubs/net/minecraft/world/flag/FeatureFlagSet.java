// Stand-in for Minecraft's FeatureFlagSet: the set of enabled feature flags (by name) of a world.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet(Set.of("minecraft:vanilla"));
}
