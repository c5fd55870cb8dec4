// Stand-in for Minecraft's ChatScreen: the chat input line at the bottom of the window (the HUD stays visible behind it).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public String input;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        input = initial;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(2, f_96544_ - 14, f_96543_ - 2, f_96544_ - 2, 0x80000000);
        g.m_280056_(f_96547_, input + "_", 4, f_96544_ - 12, 0xE0E0E0, true);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
