// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can be changed in place.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    /**
     * Any format becomes the colour here, unlike Minecraft, which turns non-colour formats such as
     * BOLD into their style flags.
     */
    public MutableComponent m_130940_(ChatFormatting format) { return m_130938_(s -> s.m_131140_(format)); }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override public ComponentContents m_214077_() { return contents; }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    @Override public String toString() { return getString(); }
}
