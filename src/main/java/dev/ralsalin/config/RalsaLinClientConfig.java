/*
 * Declares the client-side Forge config spec for the menu and HUD sections, with read helpers that
 * fall back to the built-in defaults whenever reading a value throws. The static block builds the
 * spec once and fills every value handle. hudX and hudY then combine the corner and offsets with
 * the caller's screen and box sizes to place the HUD box inside the screen.
 */
package dev.ralsalin.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class RalsaLinClientConfig {
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final BooleanValue CUSTOM_TITLE_SCREEN;
    public static final BooleanValue HUD_ENABLED;
    public static final ConfigValue<String> HUD_CORNER;
    public static final IntValue HUD_OFFSET_X, HUD_OFFSET_Y, HUD_MAX_VISIBLE;
    public static final DoubleValue HUD_SCALE;
    public static final BooleanValue HUD_LAST_DEATH;

    static {
        // push and pop bracket each section, so keys land under menu.* and hud.*; every push must
        // be popped before build(), or later keys would nest under the still-open section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("menu");
        CUSTOM_TITLE_SCREEN = b.comment("Use the Lucky World title screen and Lucky Block artwork.")
                .define("customTitleScreen", true);
        b.pop();
        b.push("hud");
        HUD_ENABLED = b.comment(
                "Show the shared-lives HUD (Lives N/M plus RUN OVER / VICTORY / LOCKED badges).")
                .define("enabled", true);
        // Only the six listed corner names pass validation; hudX reads only the suffix and hudY
        // only the prefix, so the two halves of a name act independently.
        HUD_CORNER = b.comment("Screen corner for the HUD box.").defineInList("corner", "top_right",
                List.of("top_left", "top_center", "top_right", "bottom_left", "bottom_center",
                        "bottom_right"));
        HUD_OFFSET_X = b.comment("Horizontal offset from the chosen corner, in GUI pixels.")
                .defineInRange("offsetX", 8, -4096, 4096);
        HUD_OFFSET_Y = b.comment("Vertical offset from the chosen corner, in GUI pixels.")
                .defineInRange("offsetY", 8, 0, 4096);
        HUD_SCALE = b.comment("Team HUD size. Change in game with /luckyhud scale 0.85")
                .defineInRange("scale", 0.85, 0.5, 1.5);
        HUD_MAX_VISIBLE = b.comment(
                "Maximum team rows shown; overflow is paged with /luckyhud page N.")
                .defineInRange("maxVisible", 5, 1, 20);
        HUD_LAST_DEATH = b.comment("Show the most recent confirmed death message below the team.")
                .define("lastDeath", true);
        b.pop();
        CLIENT_SPEC = b.build();
    }

    private RalsaLinClientConfig() {
    }

    /** Default when the config is unreadable. */
    public static boolean customTitleScreen() {
        try {
            return CUSTOM_TITLE_SCREEN.get();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    /** Default-on guard when the spec is unreadable. */
    public static boolean hudEnabled() {
        // Catches Throwable rather than RuntimeException, so even an Error from the read yields
        // the default true.
        try {
            return HUD_ENABLED.get();
        } catch (Throwable t) {
            return true;
        }
    }

    private static String corner() {
        try {
            return HUD_CORNER.get();
        } catch (Throwable t) {
            return "top_right";
        }
    }

    private static int offX() {
        try {
            return HUD_OFFSET_X.get();
        } catch (Throwable t) {
            return 8;
        }
    }

    private static int offY() {
        try {
            return HUD_OFFSET_Y.get();
        } catch (Throwable t) {
            return 8;
        }
    }

    /** Final HUD box x: the chosen corner with the configured offset, clamped on-screen. */
    public static int hudX(int screenWidth, int boxWidth) {
        String c = corner();
        int x;
        // Center applies the signed offset, so a negative offsetX shifts the box left; left and
        // right corners drop negative offsets through Math.max(0, ...). Example: screen 320, box
        // 100, top_right, offset 8 gives 320 - 100 - 8 = 212.
        if (c.endsWith("center")) {
            x = (screenWidth - boxWidth) / 2 + offX();
        } else if (c.endsWith("right")) {
            x = screenWidth - boxWidth - Math.max(0, offX());
        } else {
            x = Math.max(0, offX());
        }
        // Clamps into [0, screenWidth - boxWidth]; the inner Math.max keeps the upper bound at 0
        // when the box is wider than the screen, so x becomes 0 rather than negative. Example:
        // center on a 320-wide screen with a 100-wide box and offset -4096 gives 110 - 4096,
        // clamped to 0.
        return Math.max(0, Math.min(Math.max(0, screenWidth - boxWidth), x));
    }

    /** Final HUD box y: the chosen corner with the configured offset, clamped on-screen. */
    public static int hudY(int screenHeight, int boxHeight) {
        // Any corner starting with bottom anchors to the lower edge; top corners measure down from
        // 0. Example: height 240, box 60, offset 8 on bottom_right gives 172, within [0, 180].
        int y = corner().startsWith("bottom") ? screenHeight - boxHeight - offY() : offY();
        return Math.max(0, Math.min(Math.max(0, screenHeight - boxHeight), y));
    }

    /** Team HUD size. Change in-game with /luckyhud scale <value>. */
    public static double scale() {
        // The fallbacks 0.85, 5 and true match the defaults defined above, so an unreadable spec
        // behaves like a fresh one.
        try { return HUD_SCALE.get(); } catch (RuntimeException ex) { return 0.85; }
    }

    /** Maximum rendered team rows before paging is required. */
    public static int maxVisible() {
        try { return HUD_MAX_VISIBLE.get(); } catch (RuntimeException ex) { return 5; }
    }

    /** Show the last-death line. */
    public static boolean lastDeath() {
        try { return HUD_LAST_DEATH.get(); } catch (RuntimeException ex) { return true; }
    }
}
