// Stand-in for Minecraft's ServerStatsCounter: a player's stat values, kept in <world>/stats/<uuid>.json.
package net.minecraft.stats;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

public class ServerStatsCounter {
    private final Path file;
    private final Map<String, Integer> values = new TreeMap<>();

    public ServerStatsCounter(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) values.putAll(new Gson().<Map<String, Integer>>fromJson(Files.readString(file), new TypeToken<Map<String, Integer>>() {}.getType()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat.getName(), 0); }

    public void increment(Stat<?> stat, int amount) { values.merge(stat.getName(), amount, Integer::sum); }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            // Saves a flat name-to-value map, unlike Minecraft, which nests stats by type under a
            // "stats" object with a data version.
            Files.writeString(file, new Gson().toJson(values));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
