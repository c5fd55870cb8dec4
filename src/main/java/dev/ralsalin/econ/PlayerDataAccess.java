package dev.ralsalin.econ;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.slf4j.Logger;

/**
 * Isolated wrapper for saving a player's {@code playerdata/<uuid>.dat}.
 *
 * <p>A player on the server's player list is saved through the player list; anything else (for example
 * a {@code FakePlayer}) is saved directly via the server's {@link PlayerDataStorage}, which is located
 * reflectively <b>by type</b> ({@link Field#getType()}), never by name.</p>
 */
public final class PlayerDataAccess {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Result of a save attempt, for logging/verification. */
    public enum SaveRoute { PLAYER_LIST_SAVE_ALL, PLAYER_DATA_STORAGE_REFLECTION, FAILED }

    @Nullable
    private static Field cachedStorageField;
    /**
     * The flag is set once the search has run, whether or not a field was found. A missing field
     * is logged once and never searched again.
     */
    private static boolean storageFieldSearched = false;

    private PlayerDataAccess() {}

    // ===== playerdata/ path helpers =====

    /** {@code <world>/playerdata/} for the {@link LevelResource#f_78176_} level. */
    public static Path playerDataFolder(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78176_);
    }

    /** The live save file {@code playerdata/<uuid>.dat}. */
    public static Path playerFile(MinecraftServer server, UUID uuid) {
        return playerDataFolder(server).resolve(uuid + ".dat");
    }

    /** The backup sibling {@code playerdata/<uuid>.dat_old}. */
    public static Path playerOldFile(MinecraftServer server, UUID uuid) {
        return playerDataFolder(server).resolve(uuid + ".dat_old");
    }

    /**
     * Save {@code player}'s data to {@code playerdata/<uuid>.dat}.
     *
     * <ul>
     *   <li>A {@link ServerPlayer} with a connection that is the server's player-list entry for its UUID:
     *       the player list saves all online players.</li>
     *   <li>Anything else is saved directly via the server's {@link PlayerDataStorage}#m_78433_.</li>
     * </ul>
     */
    public static SaveRoute save(MinecraftServer server, Player player) {
        // Only the exact instance held by the player list takes this route. Any other Player
        // object sharing the UUID is saved directly instead.
        if (player instanceof ServerPlayer sp
                && sp.f_8906_ != null                                  // listener attached = fully joined
                && server.m_6846_().m_11259_(sp.m_20148_()) == sp) {    // on the server's player list
            // This saves every online player, not only this one.
            server.m_6846_().m_11302_();
            return SaveRoute.PLAYER_LIST_SAVE_ALL;
        }
        PlayerDataStorage storage = storage(server);
        if (storage == null) {
            // Never swallow a save miss: a silently-unsaved player is a persistence gap.
            LOGGER.error("[ralsalin] No PlayerDataStorage field found on MinecraftServer; cannot save {}.",
                    player.m_20148_());
            return SaveRoute.FAILED;
        }
        // This writes only this player's file.
        storage.m_78433_(player);
        return SaveRoute.PLAYER_DATA_STORAGE_REFLECTION;
    }

    /**
     * Locate the {@link PlayerDataStorage} on a {@link MinecraftServer}.
     *
     * <p>The field is found <b>by type</b>: the first field declared on {@link MinecraftServer} whose
     * {@link Field#getType()} is assignment-compatible with {@link PlayerDataStorage}. The runtime field
     * <i>name</i> is never hardcoded. The search runs once and its result is cached.</p>
     *
     * @return the storage instance, or {@code null} if no field of that type is found / accessible.
     */
    @Nullable
    public static synchronized PlayerDataStorage storage(MinecraftServer server) {
        if (!storageFieldSearched) {
            storageFieldSearched = true;
            for (Field f : MinecraftServer.class.getDeclaredFields()) {
                // Subtypes also match. Only the first match is used, and the JDK gives
                // getDeclaredFields in no particular order.
                if (PlayerDataStorage.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        cachedStorageField = f;
                        LOGGER.info("[ralsalin] Located MinecraftServer's PlayerDataStorage by field type "
                                + "(runtime field name '{}').", f.getName());
                    } catch (Throwable t) {
                        LOGGER.error("[ralsalin] Found the PlayerDataStorage field '{}' but could not make it accessible.",
                                f.getName(), t);
                        // An inaccessible field ends the search with no field, and it is not
                        // retried on later calls.
                        cachedStorageField = null;
                    }
                    break;
                }
            }
            if (cachedStorageField == null) {
                LOGGER.error("[ralsalin] MinecraftServer has no field of type PlayerDataStorage; "
                        + "FakePlayer-based harness saves are unavailable.");
            }
        }
        if (cachedStorageField == null) {
            return null;
        }
        try {
            // Only the Field is cached. The value is read from the given server on every call.
            return (PlayerDataStorage) cachedStorageField.get(server);
        } catch (Throwable t) {
            LOGGER.error("[ralsalin] Could not read MinecraftServer's PlayerDataStorage.", t);
            // Any read failure returns null, which save reports as FAILED.
            return null;
        }
    }
}
