// Stand-in for Minecraft's DimensionDataStorage: a level's saved data objects, each in <data dir>/<name>.dat under "data".
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dir) { this.dir = dir; }

    /** The named data: cached, else read from its file, else newly created. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = dir.resolve(n + ".dat");
            if (!Files.exists(file)) return create.get();
            try (InputStream in = Files.newInputStream(file)) {
                return load.apply(NbtIo.m_128939_(in).m_128469_("data"));
            } catch (IOException e) {
                // A read failure throws here; vanilla logs the error and falls back to newly
                // created data.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes every data object to its file now. */
    public void m_78151_() {
        try {
            Files.createDirectories(dir);
            // Writes every cached object, changed or not; vanilla saves only data marked dirty.
            for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
                CompoundTag root = new CompoundTag();
                root.m_128365_("data", entry.getValue().m_7176_(new CompoundTag()));
                try (OutputStream out = Files.newOutputStream(dir.resolve(entry.getKey() + ".dat"))) {
                    NbtIo.m_128947_(root, out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
