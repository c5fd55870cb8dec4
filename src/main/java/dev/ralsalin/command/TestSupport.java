package dev.ralsalin.command;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

import org.slf4j.Logger;

/**
 * Support utilities for test commands.
 *
 * <p>Provides:
 * <ul>
 *   <li>Offline-mode UUID derivation
 *       ({@code UUID.nameUUIDFromBytes("OfflinePlayer:" + name)}).</li>
 *   <li>A {@link FakePlayer} factory.</li>
 *   <li>A cache of live {@link FakePlayer}s for cleanup and name resolution.</li>
 * </ul>
 * </p>
 */
public final class TestSupport {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** In-memory cache of {@link FakePlayer}s by name. */
    private static final Map<String, FakePlayer> FAKE_PLAYERS = new LinkedHashMap<>();

    private TestSupport() {
    }

    /**
     * Derives the offline-mode UUID for a player name.
     *
     * @param name player name (case-sensitive)
     * @return the offline-mode UUID for that name
     */
    public static UUID offlineUuid(String name) {
        // This is a type-3 name-based UUID of "OfflinePlayer:" plus the UTF-8 name. Names that
        // differ only in case get different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns (or creates) a {@link FakePlayer} for the given name.
     *
     * @param server live server instance
     * @param name   desired player name; also the cache key
     * @return the FakePlayer, created on first call and reused on subsequent calls
     */
    public static FakePlayer fakePlayer(MinecraftServer server, String name) {
        // The lookup is by name alone. A call with a different server returns the fake already
        // bound to the earlier server's level.
        FakePlayer cached = FAKE_PLAYERS.get(name);
        if (cached != null) {
            return cached;
        }
        ServerLevel level = server.m_129783_();
        GameProfile profile = new GameProfile(offlineUuid(name), name);
        // FakePlayerFactory.get returns (or creates+caches) a per-profile instance.
        FakePlayer fake = FakePlayerFactory.get(level, profile);
        FAKE_PLAYERS.put(name, fake);
        LOGGER.info("[ralsalin][test] FakePlayer '{}' ready (uuid {}).", name, profile.getId());
        return fake;
    }

    /**
     * Returns the cached {@link FakePlayer} for a name, or {@code null}
     * if none has been created yet.
     *
     * @param name player name key
     */
    @Nullable
    public static FakePlayer existingFake(String name) {
        return FAKE_PLAYERS.get(name);
    }

    /** Returns the live map of all cached fake players. */
    public static Map<String, FakePlayer> fakePlayers() {
        // Returns the backing map itself rather than a copy, so changes made through it alter the
        // cache.
        return FAKE_PLAYERS;
    }

    /** Clears the fake-player registry. */
    public static void clear() {
        // This drops only these references. FakePlayerFactory keeps its own per-profile cache, so
        // a later fakePlayer call may return the same instance again.
        FAKE_PLAYERS.clear();
    }

    /**
     * Resolves a player name to a {@link ServerPlayer}, real or fake.
     *
     * <p>Checks real connected players first; falls back to the fake-player
     * cache. Returns null if neither exists.</p>
     *
     * @param server live server instance
     * @param name   target name
     * @return ServerPlayer (real or fake), or null if not found
     */
    @Nullable
    public static ServerPlayer resolve(MinecraftServer server, String name) {
        // Real players take precedence, so a connected player shadows a cached fake with the same
        // name.
        ServerPlayer real = server.m_6846_().m_11255_(name);
        if (real != null) {
            return real;
        }
        return FAKE_PLAYERS.get(name);
    }
}
