// Stand-in for Minecraft's ItemArgument: reads an item id and resolves it through the item registry.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemArgument implements ArgumentType<ItemInput> {
    private ItemArgument() {
    }

    /** item(buildContext) */
    public static ItemArgument m_235279_(CommandBuildContext context) { return new ItemArgument(); }

    /** getItem */
    public static ItemInput m_120963_(CommandContext<?> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        // Only the item id is read; Minecraft's parser also accepts an NBT tag in braces after it.
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown item '" + (id == null ? text : id) + "'", reader);
        }
        return new ItemInput(id, ForgeRegistries.ITEMS.getValue(id));
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
