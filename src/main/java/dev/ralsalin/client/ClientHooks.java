package dev.ralsalin.client;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbquests.client.ClientQuestFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;

/**
 * Client-only actions the server can request.
 */
public final class ClientHooks {

    private static final Logger LOGGER = LogUtils.getLogger();

    private ClientHooks() {
    }

    /** Open the Exchange screen, keeping the current screen as its parent.
     *  No-op if it is already open. */
    public static void openExchange() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        Screen current = mc.f_91080_;
        // Stops a second Exchange screen from opening with the first one as its parent.
        if (current instanceof ExchangeScreen) return;
        mc.m_91152_(new ExchangeScreen(current));
    }

    /** Open the FTB Quests book on the client via ClientQuestFile. */
    public static void openQuests() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        try {
            if (ClientQuestFile.exists()) {
                ClientQuestFile.openGui();
            } else {
                LOGGER.warn("[ralsalin] Cannot open the quest book: no client quest file.");
            }
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] Cannot open the quest book.", t);
        }
    }

    /** Capture a screenshot of the client framebuffer to the vanilla
     *  screenshots folder. */
    public static void screenshot(String name) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        // Blank name falls back to "ralsalin"; otherwise unsafe characters become '_'.
        String safe = (name == null || name.isBlank())
                ? "ralsalin"
                : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String file = safe + ".png";
        Screenshot.m_92295_(mc.f_91069_, file, mc.m_91385_(),
                msg -> LOGGER.info("[ralsalin] screenshot: {}", msg.getString()));
    }

    /**
     * Dispatches a named client action.
     */
    public static void perform(String action, String arg) {
        // arg is used only by "screenshot". The other actions ignore it.
        switch (action) {
            case "open_exchange" -> openExchange();
            case "open_quests" -> openQuests();
            case "screenshot" -> screenshot(arg);
            default -> LOGGER.warn("[ralsalin] Unknown client action '{}'.", action);
        }
    }
}
