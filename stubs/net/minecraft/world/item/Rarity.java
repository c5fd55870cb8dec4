// Stand-in for Minecraft's Rarity: the rarity tier that colours an item name.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, EPIC
}
