// Stand-in host's data-pack loading: recipes and Forge's global loot modifiers read from the mods' data/ resources.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;

public final class DataPacks {
    private static final ClassLoader LOADER = DataPacks.class.getClassLoader();

    /** The global loot modifiers in the order the global_loot_modifiers.json files list them. */
    public final List<IGlobalLootModifier> lootModifiers = new ArrayList<>();

    /** Loads data/<ns>/recipes/**.json into the recipe manager and decodes the listed loot modifiers with their registered codecs. */
    DataPacks() throws IOException {
        try {
            // Only recipes are read from the data folders, whereas a real server also loads tags,
            // loot tables and the other data-pack contents from these folders.
            for (URL url : Collections.list(LOADER.getResources("data"))) {
                Path data = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path f : (Iterable<Path>) files.filter(p -> p.getNameCount() - data.getNameCount() > 2
                            && data.relativize(p).getName(1).toString().equals("recipes") && p.toString().endsWith(".json"))::iterator) {
                        Path rel = data.relativize(f), sub = rel.subpath(2, rel.getNameCount());
                        String path = sub.toString().replace('\\', '/');
                        RecipeManager.INSTANCE.load(new ResourceLocation(rel.getName(0).toString(), path.substring(0, path.length() - 5)),
                                JsonParser.parseString(Files.readString(f)).getAsJsonObject());
                    }
                }
            }
            // Entries from every global_loot_modifiers.json on the class path are appended in
            // class-path order, and each file's replace flag is ignored, whereas Forge honours
            // replace, which drops the entries of packs loaded earlier.
            for (URL url : Collections.list(LOADER.getResources("data/forge/loot_modifiers/global_loot_modifiers.json")))
                for (JsonElement entry : read(url).getAsJsonArray("entries")) {
                    ResourceLocation id = new ResourceLocation(entry.getAsString());
                    JsonObject json = read(LOADER.getResource("data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json"));
                    lootModifiers.add(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS
                            .getValue(new ResourceLocation(json.get("type").getAsString())).parse(json));
                }
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static JsonObject read(URL url) throws IOException {
        if (url == null) throw new IOException("Missing data file");
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A container loot table's generated loot (the base stacks) after every global loot modifier, as Forge applies them. */
    public List<ItemStack> loot(ResourceLocation table, List<ItemStack> base, RandomSource random) {
        // The loot table itself is never rolled: the caller supplies the base stacks, whereas
        // Forge generates them from the table and its pools before the global loot modifiers run.
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>(base);
        LootContext context = new LootContext(table, random);
        for (IGlobalLootModifier modifier : lootModifiers) loot = modifier.apply(loot, context);
        return loot;
    }
}
