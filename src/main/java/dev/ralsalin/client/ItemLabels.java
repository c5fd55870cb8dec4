/*
 * Turns a server-sent item identifier into the registered item's display name, and falls back to
 * the identifier itself as literal text when it does not parse or names no registered item.
 */
package dev.ralsalin.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** Registry-backed display names for identifiers sent by the server. */
public final class ItemLabels {
    private ItemLabels() {
    }

    public static Component name(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id != null && ForgeRegistries.ITEMS.containsKey(id)) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item != null) return item.m_41466_();
        }
        return Component.m_237113_(itemId);
    }
}
