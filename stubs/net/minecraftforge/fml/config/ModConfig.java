// Stand-in for Forge's ModConfig: one registered config spec with its side type and file name under config/.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    /** Loads (or creates) the toml file in the given directory and binds it to the spec. */
    public void load(Path configDir) throws IOException {
        Files.createDirectories(configDir);
        spec.setConfig(CommentedFileConfig.builder(configDir.resolve(fileName)).sync().preserveInsertionOrder().build());
    }
}
