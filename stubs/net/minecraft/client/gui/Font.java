// Stand-in for Minecraft's Font: text widths and line splitting measured with a Java2D monospaced font (6 px per glyph).
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final FontRenderContext FRC = new FontRenderContext(null, false, false);
    public final int f_92710_ = 9;
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    /** One wrapped line of plain text. */
    record Line(String text) implements FormattedCharSequence {
    }

    public int m_92895_(String text) {
        return (int) Math.ceil(awt.getStringBounds(text, FRC).getWidth());
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** The longest prefix of text that fits in width. */
    public String m_92834_(String text, int width) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= width) end++;
        return text.substring(0, end);
    }

    /** Word-wraps text to width; a word wider than a line is cut. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (line.isEmpty() || m_92895_(joined) <= width) {
                    line = joined;
                    continue;
                }
                lines.add(new Line(line));
                line = word;
            }
            while (m_92895_(line) > width) {
                String part = m_92834_(line, width);
                if (part.isEmpty()) part = line.substring(0, 1);
                lines.add(new Line(part));
                line = line.substring(part.length());
            }
            lines.add(new Line(line));
        }
        return lines;
    }
}
