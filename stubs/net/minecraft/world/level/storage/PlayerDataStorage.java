// Stand-in for Minecraft's PlayerDataStorage: player files <world>/playerdata/<uuid>.dat (gzip NBT, previous file kept as .dat_old).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerDataStorage {
    private final Path dir;

    public PlayerDataStorage(Path dir) { this.dir = dir; }

    public void m_78433_(Player player) {
        String uuid = player.m_20148_().toString();
        try {
            Files.createDirectories(dir);
            Path tmp = Files.createTempFile(dir, uuid + "-", ".dat");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                NbtIo.m_128947_(player.m_20240_(new CompoundTag()), out);
            }
            Path file = dir.resolve(uuid + ".dat");
            if (Files.exists(file)) Files.move(file, dir.resolve(uuid + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Throws on failure; vanilla logs a warning and carries on.
            throw new UncheckedIOException("Failed to save player data for " + player.m_36316_().getName(), e);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player));
    }

    /** Loads the player's saved file into it; null when there is none yet. */
    public CompoundTag load(Player player) {
        Path file = dir.resolve(player.m_20148_() + ".dat");
        if (!Files.exists(file)) return null;
        try (InputStream in = Files.newInputStream(file)) {
            CompoundTag tag = NbtIo.m_128939_(in);
            player.m_20258_(tag);
            return tag;
        } catch (IOException e) {
            // Throws on a read failure; vanilla logs a warning and returns null without applying
            // data.
            throw new UncheckedIOException("Failed to load player data for " + player.m_36316_().getName(), e);
        }
    }
}
