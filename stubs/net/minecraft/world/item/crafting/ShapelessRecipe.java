// Stand-in for Minecraft's ShapelessRecipe: the grid must hold exactly the listed items, anywhere.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final ItemStack result;
    private final List<Item> ingredients;

    public ShapelessRecipe(ResourceLocation id, ItemStack result, List<Item> ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        List<Item> needed = new ArrayList<>(ingredients);
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            // Each ingredient here is one exact item, unlike Minecraft, whose Ingredient entries
            // can accept any of several items or a tag.
            if (!stack.m_41619_() && !needed.remove(stack.m_41720_())) return false;
        }
        return needed.isEmpty();
    }

    @Override
    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess registries) {
        return result.m_41777_();
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }
}
