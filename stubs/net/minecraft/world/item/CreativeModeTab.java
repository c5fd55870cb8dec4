// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab and the item stacks it shows.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    private final ResourceKey<CreativeModeTab> key;
    private final List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(ResourceKey<CreativeModeTab> key) {
        this.key = key;
    }

    public ResourceKey<CreativeModeTab> key() {
        return key;
    }

    /** The stacks shown in this tab (and found by the search tab). */
    public Collection<ItemStack> m_261235_() {
        return displayItems;
    }

    void setDisplayItems(List<ItemStack> stacks) {
        displayItems.clear();
        displayItems.addAll(stacks);
    }
}
