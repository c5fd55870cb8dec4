// Stand-in for BCLib's AnvilRecipe: lists the hammer items (ids ending in "_hammer") of the current registry access.
package org.betterx.bclib.recipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import org.betterx.worlds.together.world.event.WorldBootstrap;

public final class AnvilRecipe {
    public static List<Item> getAllHammers() {
        Registry<Item> items = WorldBootstrap.getLastRegistryAccessOrElseBuiltin().registry(Registries.ITEM);
        List<Item> hammers = new ArrayList<>();
        if (items != null) for (Item item : items) if (items.m_7981_(item).m_135815_().endsWith("_hammer")) hammers.add(item);
        return hammers;
    }
}
