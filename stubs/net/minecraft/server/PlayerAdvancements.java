// Stand-in for Minecraft's PlayerAdvancements: one player's awarded criteria, kept in <world>/advancements/<uuid>.json.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Path file;
    private final ServerPlayer player;
    private final Map<String, Set<String>> done = new TreeMap<>();

    public PlayerAdvancements(Path file, ServerPlayer player) {
        this.file = file;
        this.player = player;
        try {
            if (Files.exists(file)) done.putAll(new Gson().<Map<String, TreeSet<String>>>fromJson(Files.readString(file), new TypeToken<Map<String, TreeSet<String>>>() {}.getType()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Awards one criterion; true if it was newly awarded. Completing the advancement is announced. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) return false;
        Set<String> awarded = done.computeIfAbsent(advancement.id().toString(), id -> new TreeSet<>());
        if (!awarded.add(criterion)) return false;
        // Announces every completion with a fixed line here, unlike Minecraft, which also grants
        // rewards and announces only displayed advancements marked for chat while the
        // announceAdvancements game rule is on.
        if (awarded.containsAll(advancement.criteria())) {
            player.f_8924_.m_6846_().m_240416_(Component.m_237113_(player.m_36316_().getName()
                    + " has made the advancement [" + advancement.id() + "]"), false);
        }
        return true;
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new Gson().toJson(done));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
