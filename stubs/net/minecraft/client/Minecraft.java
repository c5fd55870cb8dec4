// Stand-in for Minecraft's client: one static instance with the local player, open screen, options, font and a GUI frame buffer.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static Minecraft instance;
    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font();
    public final ForgeGui gui = new ForgeGui(this);
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    /** Set while connected to a server (the host's integrated one). */
    public ClientPacketListener connection;
    /** A loading overlay in front of everything, null when none. */
    public Overlay overlay;
    public boolean demo;
    public boolean running = true;
    public int guiWidth = 427;
    public int guiHeight = 240;
    public int guiScale = 2;
    public int mouseX;
    public int mouseY;
    /** The text the HUD overlays drew in the last frame. */
    public List<String> hudText = List.of();
    /** The text the open screen drew in the last frame. */
    public List<String> screenText = List.of();
    private final RenderTarget mainTarget = new RenderTarget(guiWidth * guiScale, guiHeight * guiScale);
    private final LanguageManager languageManager = new LanguageManager();

    public Minecraft(File gameDirectory) {
        f_91069_ = gameDirectory;
        f_91066_ = new Options(gameDirectory);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Opens a screen (null closes it; with no player that means the title screen), letting Forge listeners swap it. */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91074_ == null) screen = new TitleScreen(false);
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            screen = event.getNewScreen();
        }
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, guiWidth, guiHeight);
    }

    public Overlay m_91265_() {
        return overlay;
    }

    public RenderTarget m_91385_() {
        return mainTarget;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public boolean m_91402_() {
        return demo;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** A client tick: the open screen ticks, then a frame is drawn so the frame buffer stays current. */
    public void tick() {
        if (f_91080_ != null) f_91080_.m_86600_();
        renderFrame();
    }

    /** Draws the HUD overlays (in a world) and the open screen into the frame buffer. */
    public BufferedImage renderFrame() {
        GuiGraphics graphics = new GuiGraphics(mainTarget.image, guiScale);
        graphics.m_280509_(0, 0, guiWidth, guiHeight, 0xFF000000);
        if (f_91074_ != null) gui.render(graphics, 0.0F);
        hudText = List.copyOf(graphics.drawnText);
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
        screenText = List.copyOf(graphics.drawnText.subList(hudText.size(), graphics.drawnText.size()));
        return mainTarget.image;
    }

    public void stop() {
        running = false;
    }
}
