// Stand-in for FTB Library's Icon: something drawable into a GUI rectangle; the empty icon draws nothing.
package dev.ftb.mods.ftblibrary.icon;

import net.minecraft.client.gui.GuiGraphics;

public class Icon {
    private static final Icon EMPTY = new Icon();

    public static Icon empty() {
        return EMPTY;
    }

    public void draw(GuiGraphics graphics, int x, int y, int w, int h) {
    }
}
