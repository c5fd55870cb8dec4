package dev.ralsalin.lives;

import dev.ralsalin.econ.PlayerDataAccess;

import java.io.InputStream;
import java.nio.file.Files;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Restoration receipts. A token is stored in the player's persistent data
 * and confirmed by reading the saved player file back. */
public final class RestorationIo {
    private static final String KEY = "lucky_run_restoration";
    private RestorationIo() { }
    /**
     * Re-inserted so the edited compound is the one stored under PlayerPersisted.
     */
    public static void mark(ServerPlayer player, String token) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        persisted.m_128359_(KEY, token);
        data.m_128365_("PlayerPersisted", persisted);
    }
    /**
     * Reads the saved player file, not in-memory data. It is true only once the token has been
     * written to disk. Any read or parse failure gives false.
     */
    public static boolean verified(MinecraftServer server, ServerPlayer player,
                                   String token, GameType mode) {
        try (InputStream stream = Files.newInputStream(
                PlayerDataAccess.playerFile(server, player.m_20148_()))) {
            CompoundTag root = NbtIo.m_128939_(stream);
            // A game mode that differs from the file fails before the token is read.
            if (root == null || root.m_128451_("playerGameType") != mode.m_46392_()) return false;
            // mark's token is looked up under ForgeData, then PlayerPersisted, in the saved file.
            String read = root.m_128469_("ForgeData").m_128469_("PlayerPersisted").m_128461_(KEY);
            // Token, game mode and dimension must all match the saved file.
            return token.equals(read) && player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(root.m_128461_("Dimension"));
        } catch (Exception e) { return false; }
    }
}
