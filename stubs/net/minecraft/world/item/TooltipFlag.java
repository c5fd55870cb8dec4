// Stand-in for Minecraft's TooltipFlag: whether a tooltip shows advanced (F3+H) details.
package net.minecraft.world.item;

public interface TooltipFlag {
}
