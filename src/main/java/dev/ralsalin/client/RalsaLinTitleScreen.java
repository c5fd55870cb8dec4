/*
 * Replaces the vanilla title screen with a custom menu over cover-scaled background art. opening
 * swaps in this screen when the config allows it; init builds the buttons, copying singleplayer,
 * multiplayer, mods, options and quit from a hidden vanilla TitleScreen so their actions stay the
 * vanilla ones. If any of those cannot be found, the session falls back to the vanilla screen for
 * good. buildMenu stores the column position and compact flag that render reads for the panel and
 * logo, so layout must run before drawing.
 */
package dev.ralsalin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.ralsalin.config.RalsaLinClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ralsalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RalsaLinTitleScreen extends Screen {
    // Once set, the vanilla title screen is no longer replaced, so the fallback cannot loop.
    private static boolean fallbackForSession;
    private static final ResourceLocation ART =
            new ResourceLocation("ralsalin", "textures/gui/title-lucky-landscape.png");
    /**
     * Pixel size of the background texture, used for the cover scale and as its full UV size.
     */
    private static final int ART_WIDTH = 1672;
    private static final int ART_HEIGHT = 941;
    /**
     * Set by buildMenu on each init and read by render.
     */
    private int left;
    private int top;
    private int menuWidth;
    private boolean compact;

    public RalsaLinTitleScreen() {
        super(Component.m_237113_("Lucky World"));
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        // Only the exact TitleScreen class is swapped, never once the fallback is set, the config
        // disables it, or m_91402_ returns true.
        if (event.getNewScreen() != null && event.getNewScreen().getClass() == TitleScreen.class
                && !fallbackForSession
                && RalsaLinClientConfig.customTitleScreen()
                && !Minecraft.m_91087_().m_91402_()) {
            event.setNewScreen(new RalsaLinTitleScreen());
        }
    }

    @Override
    protected void m_7856_() {
        try {
            buildMenu();
        } catch (MissingNativeAction missing) {
            // A vanilla action could not be found; use the vanilla title screen for the rest
            // of the session instead of installing a menu with a wrong or missing action.
            fallbackForSession = true;
            LogUtils.getLogger().warn(
                    "[ralsalin] Custom title menu disabled for this session: {}",
                    missing.getMessage());
            // This new vanilla screen passes back through opening, which now leaves it alone.
            f_96541_.m_91152_(new TitleScreen(false));
        }
    }

    private void buildMenu() {
        // Keep the menu column narrow so it covers little of the background art.
        compact = this.f_96544_ < 240;
        // Column starts at 1/18 of the width, at least 16, and takes 32% clamped to 144..214; e.g.
        // 640x360 gives left 35, width 204, top 72 and the first button at 131.
        left = Math.max(16, this.f_96543_ / 18);
        menuWidth = Math.min(214, Math.max(144, (int) (this.f_96543_ * 0.32)));
        top = Math.max(12, (this.f_96544_ - 216) / 2);
        // Screens under 240 tall use 18-pixel rows, 4-pixel gaps and a 44-pixel logo area instead
        // of 24, 6 and 59.
        int row = compact ? 18 : 24;
        int gap = compact ? 4 : 6;
        int y = top + (compact ? 44 : 59);

        // Initialised at this size only as a source of the buttons and actions copied below.
        TitleScreen nativeMenu = new TitleScreen(false);
        nativeMenu.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
        addNative(nativeMenu, "menu.singleplayer", left, y, menuWidth, row, true);
        y += row + gap;
        addNative(nativeMenu, "menu.multiplayer", left, y, menuWidth, row, false);
        y += row + gap;

        // Paired buttons split the width around the gap, the right one taking any odd pixel; e.g.
        // 205 gives 99 and 100.
        int half = (menuWidth - gap) / 2;
        addNative(nativeMenu, "fml.menu.mods", left, y, half, row, false);
        addNative(nativeMenu, "menu.options", left + half + gap, y, menuWidth - half - gap, row, false);
        y += row + gap;
        // Language and accessibility are built here rather than copied, and reopen with this
        // screen as the parent.
        m_142416_(new MenuButton(left, y, half, row,
                Component.m_237115_("options.language"),
                b -> this.f_96541_.m_91152_(new LanguageSelectScreen(this,
                        this.f_96541_.f_91066_, this.f_96541_.m_91102_())), false));
        MenuButton accessibility = m_142416_(new MenuButton(left + half + gap, y,
                menuWidth - half - gap, row,
                Component.m_237115_("narrator.button.accessibility"),
                b -> this.f_96541_.m_91152_(new AccessibilityOptionsScreen(this,
                        this.f_96541_.f_91066_)), false));
        accessibility.m_257544_(Tooltip.m_257550_(Component.m_237115_("options.accessibility.title")));
        y += row + gap;
        addNative(nativeMenu, "menu.quit", left, y, menuWidth, row, false);

    }

    private void addNative(TitleScreen source, String key, int x, int y,
                           int w, int h, boolean primary) {
        // Matches the translation key rather than the shown text, so it works in any language; the
        // copy keeps the original's active state and tooltip, and pressing it presses the
        // original.
        for (GuiEventListener child : source.m_6702_()) {
            if (child instanceof Button original
                    && original.m_6035_().m_214077_() instanceof TranslatableContents text
                    && text.m_237508_().equals(key)) {
                MenuButton button = new MenuButton(x, y, w, h, original.m_6035_(),
                        b -> original.m_5691_(), primary);
                button.f_93623_ = original.f_93623_;
                button.m_257544_(original.m_278622_());
                m_142416_(button);
                return;
            }
        }
        throw new MissingNativeAction("Missing native title-menu action: " + key);
    }

    private static final class MissingNativeAction extends RuntimeException {
        MissingNativeAction(String message) {
            super(message);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        RenderSystem.enableBlend();
        g.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
        // Cover the whole screen with the art, centered, cropping the overflow instead of stretching.
        float scale = Math.max(this.f_96543_ / (float) ART_WIDTH, this.f_96544_ / (float) ART_HEIGHT);
        // E.g. on 836x600 the height ratio wins at about 0.638, giving art about 1067 wide with
        // about 115 pixels cropped from each side.
        int artW = (int) Math.ceil(ART_WIDTH * scale);
        int artH = (int) Math.ceil(ART_HEIGHT * scale);
        g.m_280411_(ART, (this.f_96543_ - artW) / 2, (this.f_96544_ - artH) / 2,
                artW, artH, 0.0F, 0.0F, ART_WIDTH, ART_HEIGHT, ART_WIDTH, ART_HEIGHT);
        // A light scrim over the art and a darker panel behind the menu.
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 134681112, 1208224273);
        // The panel stops 17 pixels above the bottom, clear of the footer text drawn 12 from the
        // bottom.
        g.m_280509_(left - 9, top - 8, left + menuWidth + 9,
                Math.min(this.f_96544_ - 17, top + (compact ? 158 : 211)), 1141182488);
        g.m_280509_(left, top, left + 22, top + 2, -13483);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top + 9, 0.0F);
        // Capped so "LUCKY WORLD" never grows wider than the menu column; "WORLD" is offset in
        // unscaled units because it is drawn inside the same scale.
        float logoScale = Math.min(compact ? 2.15f : 2.8f,
                menuWidth / (float) f_96547_.m_92895_("LUCKY WORLD"));
        g.m_280168_().m_85841_(logoScale, logoScale, 1.0f);
        g.m_280056_(f_96547_, "LUCKY", 0, 0, -12711, true);
        g.m_280056_(f_96547_, "WORLD", f_96547_.m_92895_("LUCKY "), 0, -2339, true);
        g.m_280168_().m_85849_();
        g.m_280056_(f_96547_, "Degen Gambling Pack", left,
                top + (compact ? 32 : 41), -2239036, true);

        // The superclass draws the buttons after the art and panels, so they sit on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        String footer = "Lucky World  |  Minecraft 1.20.1";
        g.m_280056_(f_96547_, footer, 8, this.f_96544_ - 12, -5788236, true);
        if (this.f_96543_ > 460) {
            String copyright = TitleScreen.f_169438_.getString();
            g.m_280056_(f_96547_, copyright, this.f_96543_ - f_96547_.m_92895_(copyright) - 8,
                    this.f_96544_ - 12, -4868946, true);
        }
    }

    private static final class MenuButton extends Button {
        private final boolean primary;

        MenuButton(int x, int y, int w, int h, Component text, OnPress press, boolean primary) {
            super(x, y, w, h, text, press, f_252438_);
            this.primary = primary;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Selected requires the button to be active; inactive buttons share one look, while
            // primary ones get their own palette for both states.
            boolean selected = m_198029_() && f_93623_;
            int bg = !f_93623_ ? -1524488144 : primary
                    ? (selected ? -470407 : -1459895)
                    : (selected ? -298500022 : -719641040);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, bg);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1,
                    selected ? -5981 : primary ? -8574 : -9932422);
            g.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_,
                    primary ? -6526945 : -16183530);
            if (selected) g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 2, m_252907_() + f_93619_, -8574);
            int color = !f_93623_ ? -9406592 : primary ? -13950707 : -725284;
            Font font = Minecraft.m_91087_().f_91062_;
            // Labels that fit with 7 pixels spare on each side are centred, shadowed only on
            // non-primary buttons; longer ones go to the inherited m_280372_ with a 7-pixel
            // margin.
            if (font.m_92852_(m_6035_()) <= f_93618_ - 14) {
                g.m_280614_(font, m_6035_(), m_252754_() + (f_93618_ - font.m_92852_(m_6035_())) / 2,
                        m_252907_() + (f_93619_ - 8) / 2, color, !primary);
            } else {
                m_280372_(g, font, 7, color);
            }
        }
    }
}
