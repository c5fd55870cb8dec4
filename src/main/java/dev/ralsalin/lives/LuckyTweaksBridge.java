package dev.ralsalin.lives;

import com.lwi.luckytweaks.SharedLives;
import com.lwi.luckytweaks.api.LuckyTweaksApi;
import com.lwi.luckytweaks.net.SharedLivesNet;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Reflection-free typed bridge to LuckyTweaks. Goes through
 * {@code com.lwi.luckytweaks.api.LuckyTweaksApi} plus the
 * {@code SharedLives} entry point, so a LuckyTweaks rename breaks our build
 * instead of silently failing at runtime.
 */
public final class LuckyTweaksBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Also used to build the save-file path in usedOnDisk.
     */
    public static final String LT_SAVED_DATA = "luckytweaks_shared_lives";

    private LuckyTweaksBridge() {
    }

    public static int remaining(MinecraftServer server) {
        return LuckyTweaksApi.getSharedLivesRemaining(server);
    }

    public static int max(MinecraftServer server) {
        return SharedLives.maxLives(server);
    }

    /**
     * LuckyTweaks' own {@code used} counter, read by serializing its saved
     * data. Falls back to {@code max - remaining} when that fails, which
     * hides any overshoot of {@code used} beyond {@code max}.
     */
    public static int usedCounter(MinecraftServer server) {
        try {
            // Serializes into a fresh tag only to read its "used" key.
            CompoundTag root = SharedLives.get(server).m_7176_(new CompoundTag());
            // A missing key falls through to the fallback without a warning.
            if (root.m_128441_("used")) {
                return root.m_128451_("used");
            }
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] Could not read LuckyTweaks' used counter directly; falling back to max-minus-remaining (overshoot will be invisible).", t);
        }
        // Example: max 10 and remaining 3 give 7. Remaining above max gives 0, never a negative
        // count.
        return Math.max(0, max(server) - remaining(server));
    }

    /**
     * LuckyTweaks' {@code used} counter read directly from its save file
     * ({@code data/luckytweaks_shared_lives.dat}, key {@code data/used}, or a
     * top-level {@code used}), or {@code -1} when the file or key is
     * missing or unreadable.
     */
    public static int usedOnDisk(MinecraftServer server) {
        Path file = server.m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve(LT_SAVED_DATA + ".dat");
        // -1 keeps "no file" apart from a stored count of 0.
        if (!Files.exists(file)) {
            return -1;
        }
        // The stream is closed even when parsing throws.
        try (InputStream in = Files.newInputStream(file)) {
            CompoundTag root = NbtIo.m_128939_(in);
            CompoundTag data = root.m_128469_("data");
            if (data.m_128441_("used")) {
                return data.m_128451_("used");
            }
            // Also -1 when neither location holds the key.
            return root.m_128441_("used") ? root.m_128451_("used") : -1; // top-level key fallback
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] LuckyTweaks' {}.dat is present but unreadable.", LuckyTweaksBridge.LT_SAVED_DATA, t);
            return -1;
        }
    }

    /** Set LuckyTweaks' {@code used} counter, persist it and push it to clients. */
    public static void setUsedAndFlush(MinecraftServer server, int used) {
        // Order: set, persist, then tell clients. Clients are only shown a count after the flush
        // has run.
        SharedLives.setUsed(server, used);
        flush(server);
        SharedLivesNet.broadcast(server);
    }

    /** Persist the overworld's dirty saved data to disk right away. */
    public static void flush(MinecraftServer server) {
        server.m_129783_().m_8895_().m_78151_();
    }

    /** Re-sync the clients' shared-lives HUD. */
    public static void broadcast(MinecraftServer server) {
        SharedLivesNet.broadcast(server);
    }

}
