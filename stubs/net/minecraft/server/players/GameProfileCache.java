// Stand-in for Minecraft's GameProfileCache: known player profiles by UUID, kept in <server dir>/usercache.json.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    /** uuid -> name */
    private final Map<String, String> names = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) names.putAll(new Gson().<Map<String, String>>fromJson(Files.readString(file), new TypeToken<Map<String, String>>() {}.getType()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void add(GameProfile profile) {
        names.put(profile.getId().toString(), profile.getName());
        try {
            Files.createDirectories(file.getParent());
            // Writes a uuid-to-name object, unlike Minecraft's usercache.json, a list of entries
            // with name, uuid and expiry.
            Files.writeString(file, new Gson().toJson(names));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        String name = names.get(id.toString());
        return name == null ? Optional.empty() : Optional.of(new GameProfile(id, name));
    }
}
