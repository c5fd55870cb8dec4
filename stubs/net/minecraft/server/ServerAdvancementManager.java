// Stand-in for Minecraft's ServerAdvancementManager: the advancements of the data packs (data/<ns>/advancements/**.json on the class path) by id.
package net.minecraft.server;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads advancements once from data folders on the class path when built, keeping only each id and
 * its criteria names, unlike Minecraft, which loads them from data packs on each reload with
 * parents, rewards and display.
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    /** Loads every advancement file; its id is namespace:path-without-.json, its criteria the keys of "criteria". */
    public ServerAdvancementManager() {
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("data"))) {
                Path data = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path f : (Iterable<Path>) files.filter(p -> p.getNameCount() - data.getNameCount() > 2
                            && data.relativize(p).getName(1).toString().equals("advancements") && p.toString().endsWith(".json"))::iterator) {
                        Path rel = data.relativize(f);
                        String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        ResourceLocation id = new ResourceLocation(rel.getName(0).toString(), path.substring(0, path.length() - 5));
                        advancements.put(id, new Advancement(id, JsonParser.parseString(Files.readString(f))
                                .getAsJsonObject().getAsJsonObject("criteria").keySet()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
}
