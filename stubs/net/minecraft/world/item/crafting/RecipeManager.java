// Stand-in for Minecraft's RecipeManager: the loaded recipes by id, read from data-pack recipe JSON.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    /**
     * One shared static instance, whereas Minecraft keeps a recipe manager per server that is
     * rebuilt on data-pack reload.
     */
    public static final RecipeManager INSTANCE = new RecipeManager();

    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    public void add(Recipe<?> recipe) {
        recipes.put(recipe.m_6423_(), recipe);
    }

    /** The first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> recipe : recipes.values())
            if (recipe.m_6671_() == type && ((T) recipe).m_5818_(container, level)) return Optional.of((T) recipe);
        return Optional.empty();
    }

    /** Adds a "minecraft:crafting_shaped" or "minecraft:crafting_shapeless" recipe file; other types are skipped. */
    public void load(ResourceLocation id, JsonObject json) {
        JsonObject out = json.getAsJsonObject("result");
        ItemStack result = new ItemStack(item(out.get("item").getAsString()), out.has("count") ? out.get("count").getAsInt() : 1);
        String type = json.get("type").getAsString();
        if (type.equals("minecraft:crafting_shapeless")) {
            List<Item> ingredients = new ArrayList<>();
            // Only single "item" ingredients are read, here and in the shaped key; "tag"
            // ingredients and ingredient arrays, which Minecraft accepts, are not.
            for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(item(e.getAsJsonObject().get("item").getAsString()));
            add(new ShapelessRecipe(id, result, ingredients));
        } else if (type.equals("minecraft:crafting_shaped")) {
            List<String> rows = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("pattern")) rows.add(e.getAsString());
            JsonObject key = json.getAsJsonObject("key");
            Item[][] pattern = new Item[rows.size()][rows.get(0).length()];
            for (int r = 0; r < rows.size(); r++)
                for (int c = 0; c < rows.get(r).length(); c++) {
                    String symbol = String.valueOf(rows.get(r).charAt(c));
                    if (!symbol.equals(" ")) pattern[r][c] = item(key.getAsJsonObject(symbol).get("item").getAsString());
                }
            add(new ShapedRecipe(id, result, pattern));
        }
    }

    private static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }
}
