// Stand-in for Minecraft's LanguageSelectScreen: the language settings page, showing the selected language.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;

public class LanguageSelectScreen extends OptionsSubScreen {
    private final LanguageManager languageManager;

    public LanguageSelectScreen(Screen lastScreen, Options options, LanguageManager languageManager) {
        super(lastScreen, options, Component.m_237115_("options.language"));
        this.languageManager = languageManager;
    }

    /**
     * Draws only the selected language code; Minecraft's screen lists the languages to choose
     * from.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280137_(f_96547_, languageManager.selected, f_96543_ / 2, 40, 0xFFFF55);
    }
}
