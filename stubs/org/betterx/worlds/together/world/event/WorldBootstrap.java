// Stand-in for BCLib's WorldBootstrap: remembers the registry access of the last loaded world.
package org.betterx.worlds.together.world.event;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public final class WorldBootstrap {
    /** Set when a world loads (by the host); null before any world. */
    public static RegistryAccess lastRegistryAccess;

    public static RegistryAccess getLastRegistryAccessOrElseBuiltin() {
        return lastRegistryAccess != null ? lastRegistryAccess : RegistryAccess.m_206165_(BuiltInRegistries.f_257047_);
    }
}
