// Stand-in for Minecraft's ShapedRecipe: a pattern of items (null = empty cell) that must appear in the grid.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final ItemStack result;
    private final Item[][] pattern;

    /** pattern[row][column]; null cells must be empty. */
    public ShapedRecipe(ResourceLocation id, ItemStack result, Item[][] pattern) {
        this.id = id;
        this.result = result;
        this.pattern = pattern;
    }

    /** The pattern must match at some offset, with every grid cell outside it empty. */
    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        int rows = pattern.length, columns = pattern[0].length;
        // Only the pattern as written is tried; Minecraft also accepts its left-right mirror
        // image.
        for (int top = 0; top + rows <= grid.height(); top++)
            for (int left = 0; left + columns <= grid.width(); left++)
                if (matchesAt(grid, top, left)) return true;
        return false;
    }

    private boolean matchesAt(CraftingContainer grid, int top, int left) {
        for (int row = 0; row < grid.height(); row++)
            for (int column = 0; column < grid.width(); column++) {
                int r = row - top, c = column - left;
                Item wanted = r >= 0 && r < pattern.length && c >= 0 && c < pattern[0].length ? pattern[r][c] : null;
                ItemStack stack = grid.m_8020_(row * grid.width() + column);
                if (wanted == null ? !stack.m_41619_() : !stack.m_150930_(wanted)) return false;
            }
        return true;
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
