// Stand-in for Minecraft's ItemInput: a parsed item id that creates stacks of that item.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final ResourceLocation id;
    private final Item item;

    public ItemInput(ResourceLocation id, Item item) {
        this.id = id;
        this.item = item;
    }

    /** createItemStack; with checkSize a count above the item's max stack size is refused. */
    public ItemStack m_120980_(int count, boolean checkSize) throws CommandSyntaxException {
        if (checkSize && count > item.m_41459_()) {
            throw new CommandSyntaxException("Can't give more than " + item.m_41459_() + " of " + id);
        }
        return new ItemStack(item, count);
    }
}
