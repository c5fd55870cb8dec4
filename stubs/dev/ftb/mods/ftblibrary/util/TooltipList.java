// Stand-in for FTB Library's TooltipList: the tooltip lines collected as Components.
package dev.ftb.mods.ftblibrary.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class TooltipList {
    public final List<Component> lines = new ArrayList<>();

    public void styledString(String text, ChatFormatting style) {
        lines.add(Component.m_237113_(text).m_130940_(style));
    }

    public void blankLine() {
        lines.add(Component.m_237113_(""));
    }
}
