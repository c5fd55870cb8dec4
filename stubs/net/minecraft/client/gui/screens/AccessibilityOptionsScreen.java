// Stand-in for Minecraft's AccessibilityOptionsScreen: the accessibility settings page.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/**
 * Shows only the title and Done button; Minecraft's screen lists accessibility options.
 */
public class AccessibilityOptionsScreen extends OptionsSubScreen {
    public AccessibilityOptionsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.m_237115_("options.accessibility.title"));
    }
}
