// Stand-in for Minecraft's GuiGraphics: fills, text, textures (as flat tiles) and tooltips drawn into a BufferedImage with Java2D.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final Graphics2D g;
    private final AffineTransform base;
    private final PoseStack pose = new PoseStack();
    private float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    /** Every text drawn, in order (the console prints it). */
    public final List<String> drawnText = new ArrayList<>();

    /** Draws into image; one GUI unit is scale pixels. */
    public GuiGraphics(BufferedImage image, int scale) {
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        base = AffineTransform.getScaleInstance(scale, scale);
    }

    public PoseStack m_280168_() {
        return pose;
    }

    private Graphics2D posed() {
        AffineTransform t = new AffineTransform(base);
        t.concatenate(pose.transform());
        g.setTransform(t);
        return g;
    }

    /**
     * In this stub the colour tints only texture blits, unlike Minecraft, where the shader colour
     * also applies to fills and text.
     */
    public void m_280246_(float r, float gr, float b, float a) {
        shaderColor = new float[] {r, gr, b, a};
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        posed().setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {
        posed().setPaint(new GradientPaint(0, y1, new Color(argbTop, true), 0, y2, new Color(argbBottom, true)));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** No texture images exist here: the region is a flat tile coloured from the texture name and uv, tinted by the shader colour. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        int hash = (texture + "@" + (int) u + "," + (int) v).hashCode();
        float[] c = new Color(hash ^ hash >>> 12).getRGBColorComponents(null);
        posed().setColor(new Color(c[0] * shaderColor[0], c[1] * shaderColor[1], c[2] * shaderColor[2],
                RenderSystem.blend ? shaderColor[3] : 1.0F));
        g.fillRect(x, y, width, height);
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        m_280411_(texture, x, y, width, height, u, v, width, height, 256, 256);
    }

    /** Draws text with its top-left at x,y; returns the x after it. A colour without alpha is opaque. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        drawnText.add(text);
        posed().setFont(font.awt);
        if (shadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 7);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280056_(font, text.text(), x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            m_280056_(font, line.text(), x, y, color, false);
            y += font.f_92710_;
        }
    }

    /** A dark box with the wrapped text beside the mouse. */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        // This stub wraps the text at 200, unlike Minecraft's single-component tooltip, which
        // draws one line; the box here also has no border and is not moved to stay on screen.
        List<FormattedCharSequence> lines = font.m_92923_(text, 200);
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.m_92895_(line.text()));
        int x = mouseX + 12;
        int y = mouseY - 12;
        m_280509_(x - 3, y - 3, x + width + 3, y + lines.size() * 10 + 1, 0xF0100010);
        for (FormattedCharSequence line : lines) {
            m_280056_(font, line.text(), x, y, 0xFFFFFF, true);
            y += 10;
        }
    }
}
