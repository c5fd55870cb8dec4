// Stand-in for FTB Library's Color4I: an ARGB colour value, drawn as a filled rectangle.
package dev.ftb.mods.ftblibrary.icon;

import net.minecraft.client.gui.GuiGraphics;

public class Color4I extends Icon {
    public final int argb;

    private Color4I(int argb) {
        this.argb = argb;
    }

    public static Color4I rgb(int rgb) {
        return new Color4I(0xFF000000 | rgb);
    }

    @Override
    public void draw(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.m_280509_(x, y, x + w, y + h, argb);
    }

    @Override
    public String toString() {
        return String.format("#%06X", argb & 0xFFFFFF);
    }
}
