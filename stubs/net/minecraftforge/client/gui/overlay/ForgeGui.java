// Stand-in for Forge's ForgeGui: the in-game HUD, drawing every registered overlay in order unless a Pre event cancels it.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui {
    /** Registered overlays, bottom first (filled through RegisterGuiOverlaysEvent). */
    public static final List<NamedGuiOverlay> OVERLAYS = new ArrayList<>();
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Font m_93082_() {
        return minecraft.f_91062_;
    }

    public void render(GuiGraphics graphics, float partialTick) {
        for (NamedGuiOverlay overlay : OVERLAYS) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(overlay))) continue;
            overlay.overlay().render(this, graphics, partialTick, minecraft.guiWidth, minecraft.guiHeight);
        }
    }
}
