// Stand-in for Minecraft's TitleScreen: the main menu with translatable-labelled buttons that open their pages or quit; English menu texts go into the language map.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public class TitleScreen extends Screen {
    static {
        // Minecraft reads these texts from its language files; this stub puts English ones into
        // the map itself, keeping any already there.
        TranslatableContents.LANG.putIfAbsent("narrator.screen.title", "Title Screen");
        TranslatableContents.LANG.putIfAbsent("menu.singleplayer", "Singleplayer");
        TranslatableContents.LANG.putIfAbsent("menu.multiplayer", "Multiplayer");
        TranslatableContents.LANG.putIfAbsent("fml.menu.mods", "Mods");
        TranslatableContents.LANG.putIfAbsent("menu.options", "Options...");
        TranslatableContents.LANG.putIfAbsent("options.language", "Language...");
        TranslatableContents.LANG.putIfAbsent("narrator.button.accessibility", "Accessibility");
        TranslatableContents.LANG.putIfAbsent("options.accessibility.title", "Accessibility Settings...");
        TranslatableContents.LANG.putIfAbsent("menu.quit", "Quit Game");
        TranslatableContents.LANG.putIfAbsent("gui.done", "Done");
    }

    public static final Component f_169438_ = Component.m_237113_("Copyright Mojang AB. Do not distribute!");

    /**
     * fading is ignored here; in Minecraft it makes the menu fade in.
     */
    public TitleScreen(boolean fading) {
        super(Component.m_237115_("narrator.screen.title"));
    }

    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 100;
        int y = f_96544_ / 4 + 48;
        m_142416_(page("menu.singleplayer", x, y, 200));
        m_142416_(page("menu.multiplayer", x, y + 24, 200));
        m_142416_(page("fml.menu.mods", x, y + 48, 200));
        m_142416_(page("menu.options", x, y + 84, 98));
        m_142416_(Button.m_253074_(Component.m_237115_("menu.quit"), b -> f_96541_.stop())
                .m_252987_(x + 102, y + 84, 98, 20).m_253136_());
    }

    /** A menu button opening the page of that name, which returns here. */
    private Button page(String key, int x, int y, int width) {
        Component label = Component.m_237115_(key);
        // Each page button opens a bare OptionsSubScreen titled with its label, where Minecraft
        // opens the real world, server, mod or options screens.
        return Button.m_253074_(label, b -> f_96541_.m_91152_(new OptionsSubScreen(this, f_96541_.f_91066_, label)))
                .m_252987_(x, y, width, 20).m_253136_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xFF2A4A7A, 0xFF4A7A3A);
        g.m_280137_(f_96547_, "MINECRAFT", f_96543_ / 2, 30, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280614_(f_96547_, f_169438_, f_96543_ - f_96547_.m_92852_(f_169438_) - 2, f_96544_ - 10, 0xFFFFFF, true);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
