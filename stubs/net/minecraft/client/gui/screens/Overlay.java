// Stand-in for Minecraft's Overlay: a full-window layer (like the loading overlay) shown in front of screens.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
