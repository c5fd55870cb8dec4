// Stand-in for Minecraft's Component: chat text made of own contents, a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text)); }

    static MutableComponent m_237115_(String key) { return m_237110_(key); }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    ComponentContents m_214077_();

    Style getStyle();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component sibling : getSiblings()) b.append(sibling.getString());
        return b.toString();
    }

    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.m_130938_(style -> getStyle());
        // Each sibling is copied in turn here, unlike Minecraft's copy, which puts the same
        // sibling objects into a new list.
        for (Component sibling : getSiblings()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }
}
