// Stand-in for LuckyTweaks' public API: read-only views of the shared lives.
package com.lwi.luckytweaks.api;

import com.lwi.luckytweaks.SharedLives;

import net.minecraft.server.MinecraftServer;

public final class LuckyTweaksApi {
    public static int getSharedLivesRemaining(MinecraftServer server) {
        return Math.max(0, SharedLives.maxLives(server) - SharedLives.used(server));
    }
}
