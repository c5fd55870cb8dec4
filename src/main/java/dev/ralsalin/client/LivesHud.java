/*
 * Draws the team lives panel as a Forge overlay: render reads the latest team snapshot from
 * ClientTeamHud and run state from ClientRunState, asks TeamHudLayout which rows and scale fit,
 * and places a fixed-width box through the client config. drawRow fills one 24-pixel member slot
 * with a skin face, name, death count and either hearts or a status word. The box height is summed
 * before anything is drawn, so any change to line spacing must be mirrored in that sum.
 */
package dev.ralsalin.client;

import dev.ralsalin.config.RalsaLinClientConfig;
import dev.ralsalin.net.TeamHudPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ralsalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LivesHud {
    private static final ResourceLocation ICONS = new ResourceLocation("minecraft", "textures/gui/icons.png");
    private static final int BOX_WIDTH = 196;

    private LivesHud() {}

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("lives", LivesHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing while there is no player, while any screen other than chat is open, while
        // either option flag is set, or when the HUD is off in the client config.
        if (mc.f_91074_ == null || (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen))
                || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ || !RalsaLinClientConfig.hudEnabled()) return;
        Font font = gui.m_93082_();
        TeamHudPacket snapshot = ClientTeamHud.snapshot();
        List<TeamHudPacket.Row> rows = snapshot == null ? List.of() : snapshot.rows();
        TeamHudLayout layout = TeamHudLayout.fit(width, height, RalsaLinClientConfig.scale(),
                RalsaLinClientConfig.maxVisible(), rows.size(), TeamHudCommands.page);
        // Rows drawn on this page, cut short on the last page; e.g. 7 rows, start 4 and page size
        // 4 give min(4, 3) = 3.
        int shown = Math.min(layout.rows(), rows.size() - layout.start());
        boolean lastDeath = snapshot != null && RalsaLinClientConfig.lastDeath()
                && !snapshot.lastDeath().isBlank();
        // Header ends at 31, each member adds 24, the footer 11, the death note two 10-pixel lines
        // plus 2, the history note 10; e.g. 3 members with a death note give 42 + 72 + 22 = 136.
        int h = 42 + shown * 24 + (lastDeath ? 22 : 0)
                + (snapshot != null && snapshot.partialHistory() ? 10 : 0);
        int x = RalsaLinClientConfig.hudX(width, (int) Math.ceil(BOX_WIDTH * layout.scale()));
        int y = RalsaLinClientConfig.hudY(height, (int) Math.ceil(h * layout.scale()));

        // The translate and scale apply until the matching call at the end of render, so
        // coordinates here and in drawRow are unscaled panel pixels.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
        g.m_280509_(0, 0, BOX_WIDTH, h, -1156443365);
        g.m_280509_(0, 0, 2, h, -13227);
        // Badge priority: locked beats ended or retired, which beats victory; otherwise the plain
        // team label.
        String badge = ClientRunState.isLocked() ? "LOCKED"
                : "ENDED".equals(ClientRunState.state()) || "RETIRED".equals(ClientRunState.state()) ? "RUN OVER"
                : ClientRunState.won() ? "VICTORY" : "TEAM";
        g.m_280056_(font, "LUCKY WORLD", 7, 5, 16763989, false);
        g.m_280056_(font, badge, 190 - font.m_92895_(badge), 5,
                badge.equals("RUN OVER") || badge.equals("LOCKED") ? 16742263 : 12894158, false);
        int livesColor = ClientRunState.remaining() == 0 ? 16742263
                : ClientRunState.remaining() == 1 ? 16759637 : 10940595;
        g.m_280056_(font, "Shared lives  " + ClientRunState.livesText(), 7, 18, livesColor, false);
        for (int i = 0; i < shown; i++) {
            drawRow(g, font, mc, rows.get(layout.start() + i), 31 + i * 24, ClientTeamHud.stale());
        }
        int footer = 31 + shown * 24;
        if (snapshot != null && !ClientTeamHud.stale()) {
            String pagination = layout.pages() > 1
                    ? "  Page " + (layout.page() + 1) + "/" + layout.pages() : "";
            // Counts members not drawn on this page; e.g. 9 members with 4 shown on page 2 of 3
            // give "+5 more  Page 2/3  /luckyhud".
            int hidden = Math.max(0, snapshot.totalMembers() - shown);
            String footerText = hidden > 0
                    ? "+" + hidden + " more" + pagination + "  /luckyhud"
                    : "/luckyhud to adjust";
            g.m_280056_(font, font.m_92834_(footerText, BOX_WIDTH - 14),
                    7, footer, 8947860, false);
        } else {
            g.m_280056_(font, "Team syncing...", 7, footer, 11184810, false);
        }
        footer += 11;
        if (snapshot != null && snapshot.partialHistory()) {
            g.m_280056_(font, "Deaths tracked since HUD update", 7, footer, 11182240, false);
            footer += 10;
        }
        if (lastDeath) {
            String text = "Last: " + snapshot.lastDeath();
            String first = font.m_92834_(text, BOX_WIDTH - 14);
            g.m_280056_(font, first, 7, footer, 14587542, false);
            if (first.length() < text.length()) {
                String rest = text.substring(first.length()).stripLeading();
                // The death note wraps to at most two lines; the second is trimmed 9 pixels
                // narrower so the appended ellipsis still fits.
                String clipped = font.m_92834_(rest, BOX_WIDTH - 23);
                g.m_280056_(font, clipped + (clipped.length() < rest.length() ? "..." : ""),
                        7, footer + 10, 14587542, false);
            }
        }
        g.m_280168_().m_85849_();
    }

    private static void drawRow(GuiGraphics g, Font font, Minecraft mc, TeamHudPacket.Row row, int y, boolean stale) {
        // With no m_91403_ result or no PlayerInfo for the row id, the default skin derived from
        // the id is used.
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(row.id());
        ResourceLocation skin = info == null ? DefaultPlayerSkin.m_118627_(row.id()) : info.m_105337_();
        g.m_280411_(skin, 7, y + 1, 16, 16, 8.0F, 8.0F, 8, 8, 64, 64);
        g.m_280411_(skin, 7, y + 1, 16, 16, 40.0F, 8.0F, 8, 8, 64, 64);
        String deaths = "Deaths " + row.deaths();
        int deathsX = BOX_WIDTH - 7 - font.m_92895_(deaths);
        g.m_280056_(font, font.m_92834_(row.name(), Math.max(8, deathsX - 32)),
                28, y, row.online() ? 15855607 : 10066329, false);
        g.m_280056_(font, deaths, deathsX, y, row.deaths() > 0 ? 15309209 : 11184810, false);
        // Rows without usable health show one status word instead of hearts, checked in order:
        // offline, stale data, spectator, then bad health values.
        if (!row.online() || stale || row.spectator()
                || !Float.isFinite(row.health()) || row.maxHealth() <= 0.0F) {
            String status = !row.online() ? "Offline" : stale ? "Health syncing"
                    : row.spectator() ? "Spectator" : "Health unknown";
            g.m_280056_(font, status, 28, y + 10, 10066329, false);
            return;
        }
        float health = Math.max(0.0F, row.health());
        // One heart per 2 maximum health, rounded up and clamped to 1..10; e.g. max 7 gives 4.
        int hearts = Math.max(1, Math.min(10, (int) Math.ceil(row.maxHealth() / 2.0F)));
        for (int i = 0; i < hearts; i++) {
            int hx = 28 + i * 8;
            g.m_280218_(ICONS, hx, y + 10, 16, 0, 9, 9);
            // Heart i covers health 2i to 2i+2; e.g. health 5 gives two full hearts and a half
            // third.
            if (health > i * 2) g.m_280218_(ICONS, hx, y + 10, health >= i * 2 + 2 ? 52 : 61, 0, 9, 9);
        }
        // Above 20 max health ten icons cannot show everything, so 25 of 40 reads "12.5/20
        // hearts"; otherwise absorption shows as gold.
        String extra = row.maxHealth() > 20.0F
                ? number(health / 2.0F) + "/" + number(row.maxHealth() / 2.0F) + " hearts"
                : row.absorption() > 0.0F ? "+" + number(row.absorption() / 2.0F) + " gold" : "";
        if (!extra.isEmpty()) {
            g.m_280056_(font, font.m_92834_(extra, 76), 113, y + 10, 15453045, false);
        }
    }

    private static String number(float n) {
        // Locale.ROOT keeps the decimal separator a dot in every locale.
        return n == (int) n ? Integer.toString((int) n) : String.format(Locale.ROOT, "%.1f", n);
    }
}
