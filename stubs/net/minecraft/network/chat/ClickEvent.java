// Stand-in for Minecraft's ClickEvent: what clicking a chat text does (action + value, e.g. a suggested command).
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action { SUGGEST_COMMAND }

    public final Action action;
    public final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }
}
