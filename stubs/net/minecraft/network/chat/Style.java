// Stand-in for Minecraft's Style: colour, bold flag and click/hover events of a component; each change returns a new Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    public final ChatFormatting color;
    public final Boolean bold;
    public final ClickEvent clickEvent;
    public final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /**
     * Stores any format as the colour, unlike Minecraft, which keeps a colour only for colour
     * formats and none for others such as BOLD.
     */
    public Style m_131140_(ChatFormatting format) { return new Style(format, bold, clickEvent, hoverEvent); }

    public Style m_131162_(Boolean bold) { return new Style(color, bold, clickEvent, hoverEvent); }

    public Style m_131142_(ClickEvent event) { return new Style(color, bold, event, hoverEvent); }

    public Style m_131144_(HoverEvent event) { return new Style(color, bold, clickEvent, event); }
}
