// Stand-in for FTB Library's Button widget: a titled button that counts the click sounds it played.
package dev.ftb.mods.ftblibrary.ui;

import net.minecraft.network.chat.Component;

public class Button {
    public final Component title;
    public int clickSounds;

    public Button(Component title) {
        this.title = title;
    }

    public void playClickSound() {
        clickSounds++;
    }
}
