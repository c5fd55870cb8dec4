// Stand-in for Minecraft's GuiEventListener: the type of a screen's children (widgets).
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
