// Stand-in for Minecraft's Button: a labelled clickable rectangle with an action, active flag, tooltip and builder.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button implements GuiEventListener {
    public static final CreateNarration f_252438_ = Supplier::get;
    public boolean f_93623_ = true;
    public int f_93618_;
    public int f_93619_;
    private final int x;
    private final int y;
    private Component message;
    private final OnPress onPress;
    private final CreateNarration narration;
    private Tooltip tooltip;
    private boolean hovered;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
        this.onPress = onPress;
        this.narration = narration;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public Tooltip m_278622_() {
        return tooltip;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public void m_5691_() {
        onPress.onPress(this);
    }

    public boolean m_198029_() {
        return hovered;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Here hovering only sets this flag; Minecraft's widget also shows its tooltip while
        // hovered, which this stub never draws.
        hovered = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Flat fills are drawn where Minecraft draws textured button sprites.
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        g.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1,
                !f_93623_ ? 0xFF2C2C2C : hovered ? 0xFF7A86C0 : 0xFF6F6F6F);
        m_280372_(g, Minecraft.m_91087_().f_91062_, 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    /** The label centred between the margins, cut when it does not fit. */
    protected void m_280372_(GuiGraphics g, Font font, int margin, int color) {
        // A label that is too wide is cut here, unlike Minecraft, which scrolls it back and forth.
        String text = font.m_92834_(message.getString(), f_93618_ - 2 * margin);
        g.m_280056_(font, text, x + (f_93618_ - font.m_92895_(text)) / 2, y + (f_93619_ - 8) / 2, color, true);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress, f_252438_);
        }
    }
}
