// Stand-in for Minecraft's Options: client settings with the key mappings, read from and saved to options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.settings.KeyModifier;

import org.slf4j.LoggerFactory;

public class Options {
    /** Vanilla controls; other mods' mappings are appended by the host before load(). */
    public KeyMapping[] f_92059_ = {
            key("key.forward", "w"), key("key.left", "a"), key("key.back", "s"), key("key.right", "d"),
            key("key.jump", "space"), key("key.sneak", "left.shift"), key("key.sprint", "left.control"),
            key("key.inventory", "e"), key("key.swapOffhand", "f"), key("key.drop", "q"),
            key("key.chat", "t"), key("key.playerlist", "tab"), key("key.command", "slash"),
            key("key.screenshot", "f2"), key("key.togglePerspective", "f5"), key("key.advancements", "l")};
    public boolean f_92062_;
    public boolean f_92063_;
    private final File file;

    public Options(File gameDirectory) {
        file = new File(gameDirectory, "options.txt");
        load();
    }

    private static KeyMapping key(String name, String key) {
        return new KeyMapping(name, KeyModifier.NONE, InputConstants.m_84851_("key.keyboard." + key));
    }

    /** Applies the saved "key_NAME:KEY[:MODIFIER]" lines to the current mappings. */
    public void load() {
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] parts = line.split(":");
                if (!parts[0].startsWith("key_") || parts.length < 2) continue;
                for (KeyMapping mapping : f_92059_) {
                    if (mapping.m_90860_().equals(parts[0].substring(4))) {
                        mapping.setKeyModifierAndCode(parts.length > 2 ? KeyModifier.valueOf(parts[2]) : KeyModifier.NONE,
                                InputConstants.m_84851_(parts[1]));
                    }
                }
            }
        } catch (IOException e) {
            // A read failure throws here, unlike Minecraft, which logs the error and keeps its
            // defaults; this stub also reads only key lines, while Minecraft's file holds every
            // other setting too.
            throw new UncheckedIOException(e);
        }
        KeyMapping.m_90854_();
    }

    public void m_92169_() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping mapping : f_92059_) {
            lines.add("key_" + mapping.m_90860_() + ":" + mapping.getKey().m_84874_()
                    + (mapping.getKeyModifier() == KeyModifier.NONE ? "" : ":" + mapping.getKeyModifier()));
        }
        try {
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            LoggerFactory.getLogger(Options.class).error("Failed to save options", e);
        }
    }
}
