// Stand-in for Minecraft's HoverEvent: what hovering a chat text shows (action + typed value, e.g. a text component).
package net.minecraft.network.chat;

public class HoverEvent {
    public static final class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        public final String name;

        private Action(String name) { this.name = name; }
    }

    public final Action<?> action;
    public final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }
}
