// Stand-in for Minecraft's FormattedCharSequence: one wrapped line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();
}
