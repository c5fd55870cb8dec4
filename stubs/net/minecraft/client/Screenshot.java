// Stand-in for Minecraft's Screenshot: writes the frame buffer image as a PNG under <game dir>/screenshots.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            // The image is written synchronously on the calling thread, unlike Minecraft, which
            // saves screenshots on a worker thread.
            ImageIO.write(target.image, "png", file);
            messages.accept(Component.m_237113_("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messages.accept(Component.m_237113_("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
