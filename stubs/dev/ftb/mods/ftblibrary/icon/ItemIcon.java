// Stand-in for FTB Library's ItemIcon: an icon showing an item stack (drawn as a swatch coloured by the item id).
package dev.ftb.mods.ftblibrary.icon;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemIcon extends Icon {
    public final ItemStack stack;

    private ItemIcon(ItemStack stack) {
        this.stack = stack;
    }

    public static Icon getItemIcon(ItemStack stack) {
        return new ItemIcon(stack);
    }

    @Override
    public void draw(GuiGraphics graphics, int x, int y, int w, int h) {
        int rgb = Objects.hashCode(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))) & 0xFFFFFF;
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | rgb);
    }
}
