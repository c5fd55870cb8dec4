/*
 * Drives the mod's client side from the console: the team lives HUD and its luckyhud settings, the
 * replacement title screen, the one-time keybind migration, and the pure helpers KeybindPlan and
 * TeamHudLayout. Each launch restarts the server, clears the PackKeybinds attempt flag and resets
 * the HUD settings. That keeps a test's HUD and keybind state from reaching the next one.
 */
package dev.ralsalin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsalin.ConsoleTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientTest extends ConsoleTestBase {
    /**
     * Binding names used both in the keymap console command and as KeybindPlan inputs.
     */
    private static final String BRIGHT = "fullbrightnesstoggle.key.togglebrightness", DAMP = "key.yakurum.damp_helmet_shoot",
            XAERO = "gui.xaero_new_waypoint", TOMS = "key.toms_storage.open_terminal";

    @BeforeAll
    static void bobDiedOnce() {
        // Runs once for the class, before any launch, so Bob's death is already in the run every
        // test starts from.
        run("join Alice", "join Bob", "die Bob", "respawn Bob");
    }

    /** A new client launch (a new process in the real game, so PackKeybinds' once-per-session flag is fresh). */
    private static void launch(String... keymaps) throws Exception {
        restart();
        for (String k : keymaps) run("keymap " + k);
        // The restart keeps the same JVM, so the static flag would otherwise stay set after the
        // first launch and every later launch would skip the migration.
        var attempted = PackKeybinds.class.getDeclaredField("attempted");
        attempted.setAccessible(true);
        attempted.set(null, false);
        // "luckyhud reset" returns the HUD settings to their defaults, so a previous test's scale,
        // rows or corner cannot change what this test renders.
        run("join Alice", "join Bob", "client Alice", "tick 20", "clientcmd luckyhud reset");
    }

    @Test
    void hudShowsLivesAndRowsAndHidesLuckyTweaksOverlayWhileShown() throws Exception {
        launch();
        run("die Alice", "respawn Alice", "leave Bob", "tick 20");
        String hud = run("hud");
        // While the team HUD is shown, LuckyTweaks' own "Lives: 3/5" overlay must be absent. Bob
        // has left, so his row reads Offline.
        assertTrue(hud.contains("Shared lives  3/5") && hud.contains("Alice") && hud.contains("Deaths 1")
                && hud.contains("Offline") && !hud.contains("Lives: 3/5"), hud);
        assertTrue(Files.exists(dir.resolve("screenshots/hud.png")));
        hud = run("clientcmd luckyhud visible false", "hud");
        // With the team HUD hidden, LuckyTweaks' overlay comes back and the "LUCKY WORLD" heading
        // is gone.
        assertTrue(hud.contains("Lives: 3/5") && !hud.contains("LUCKY WORLD"), hud);
    }

    @Test
    void luckyhudCommandsChangeTheNextRenderAndAreSaved() throws Exception {
        launch();
        String first = run("clientcmd luckyhud rows 1", "hud"), hud = run("clientcmd luckyhud page 2", "hud");
        // With one row visible and two players there are two pages; page 1 also reports one more
        // entry.
        assertTrue(first.contains("+1 more  Page 1/2") && hud.contains("Page 2/2") && hud.contains("Last: "), hud);
        // Each name appears on exactly one of the two pages, which is what the two unequal
        // contains checks express.
        assertTrue(first.contains("\nBob\n") != hud.contains("\nBob\n") && first.contains("\nAlice\n") != hud.contains("\nAlice\n"), hud);
        assertFalse(run("clientcmd luckyhud lastdeath false", "hud").contains("Last:"));
        // The pixel at (1, 470) is black while the HUD sits in its reset position. After moving it
        // to the bottom-left at scale 1.2 with no offset, the same pixel has the HUD's 0xFFCC55
        // colour.
        assertEquals(0, host.minecraft.m_91385_().image.getRGB(1, 470) & 0xFFFFFF);
        run("clientcmd luckyhud scale 1.2", "clientcmd luckyhud corner bottom_left", "clientcmd luckyhud offset 0 0", "hud");
        assertEquals(0xFFCC55, host.minecraft.m_91385_().image.getRGB(1, 470) & 0xFFFFFF);
        // Scale 1.6, 21 rows and corner middle are each refused with one output line, so exactly
        // three lines come back.
        String refused = run("clientcmd luckyhud scale 1.6", "clientcmd luckyhud rows 21", "clientcmd luckyhud corner middle");
        assertEquals(3, refused.split("\n").length, refused);
        // Only accepted settings are saved to the client TOML; the refusals left scale at 1.2 and
        // rows at 1.
        String toml = Files.readString(dir.resolve("config/ralsalin-client.toml"));
        assertTrue(toml.contains("scale = 1.2") && toml.contains("corner = \"bottom_left\"") && toml.contains("offsetX = 0")
                && toml.contains("maxVisible = 1") && toml.contains("lastDeath = false"), toml);
        run("clientcmd luckyhud reset");
        // reset also rewrites the file, bringing back the default scale of 0.85.
        assertTrue(Files.readString(dir.resolve("config/ralsalin-client.toml")).contains("scale = 0.85"));
    }

    @Test
    void titleScreenReplacesVanillaAndItsButtonsWork() throws Exception {
        launch();
        run("title");
        assertInstanceOf(RalsaLinTitleScreen.class, host.minecraft.f_91080_);
        // Each button opens its own screen, and Done returns to the title screen; the current
        // screen is checked after every click.
        run("click Language...");
        assertInstanceOf(LanguageSelectScreen.class, host.minecraft.f_91080_);
        run("click Done", "click Accessibility");
        assertInstanceOf(AccessibilityOptionsScreen.class, host.minecraft.f_91080_);
        run("click Done", "click Multiplayer");
        assertEquals("Multiplayer", host.minecraft.f_91080_.getTitle().getString());
        run("click Done");
        assertInstanceOf(RalsaLinTitleScreen.class, host.minecraft.f_91080_);
        run("click Quit Game");
        // Quit Game stops the client, seen as running turning false.
        assertFalse(host.minecraft.running);
    }

    @Test
    void keybindMigrationMovesOverlapsOnceAndLaterEditsStay() throws Exception {
        Path marker = dir.resolve("config/ralsalin/client-keybinds-v1.txt"), options = dir.resolve("options.txt");
        // Deleting the marker makes the next launch behave like the first one, with no recorded
        // migration.
        Files.deleteIfExists(marker);
        // Both bindings start on G. The migration moves the brightness toggle to F6, saves that to
        // options.txt and records it in the marker.
        launch(BRIGHT + " g", DAMP + " g");
        String keys = run("keys");
        assertTrue(keys.contains(BRIGHT + " key.keyboard.f6") && keys.contains(DAMP + " key.keyboard.g"), keys);
        assertTrue(Files.readAllLines(options).contains("key_" + BRIGHT + ":key.keyboard.f6"));
        assertTrue(Files.readString(marker).contains(BRIGHT + "=key.keyboard.f6"));
        // Rebinding to G in options.txt stands for a player's own edit. The next launch leaves it
        // on G even though it overlaps again.
        Files.writeString(options, Files.readString(options).replace(BRIGHT + ":key.keyboard.f6", BRIGHT + ":key.keyboard.g"));
        launch(BRIGHT + " g", DAMP + " g");
        assertTrue(run("keys").contains(BRIGHT + " key.keyboard.g"));
    }

    private static Map<String, String> plan(String... nameKeyModified) {
        // Each argument is "name key" or "name key modified". The third Binding argument is true
        // only when there is no third word.
        return KeybindPlan.plan(java.util.Arrays.stream(nameKeyModified).map(s -> s.split(" "))
                .map(p -> new KeybindPlan.Binding(p[0], "key.keyboard." + p[1], p.length < 3)).toList());
    }

    @Test
    void keybindPlanMovesOnlyUnmodifiedDefaultsStillSharingTheirKeyOntoFreeKeys() {
        // With F6 held by another binding, DAMP leaves the shared G for H. The plan lists only the
        // bindings it moves.
        assertEquals(Map.of(DAMP, "key.keyboard.h"), plan(BRIGHT + " g", DAMP + " g", "other f6"));
        // BRIGHT is marked modified, so it stays on G even though it shares the key. Of the pair
        // sharing B, TOMS moves to grave accent.
        assertEquals(Map.of(TOMS, "key.keyboard.grave.accent"),
                plan(BRIGHT + " g modified", "other g", DAMP + " b", TOMS + " b"));
        // B and G are not shared, so nothing moves.
        assertEquals(Map.of(), plan(XAERO + " b", DAMP + " g"));
    }

    @Test
    void teamHudLayoutFitsScaleRowsAndPageToTheScreen() {
        // The first case keeps the 0.85 asked for. With a first argument of 98, the 1.5 asked for
        // comes back as 0.5. A 10 by 10 input bottoms out at scale 0.1 with one row.
        assertEquals(new TeamHudLayout(0.85F, 5, 2, 10, 3), TeamHudLayout.fit(427, 240, 0.85, 5, 13, 7));
        assertEquals(new TeamHudLayout(0.5F, 5, 0, 0, 1), TeamHudLayout.fit(98, 240, 1.5, 5, 3, 0));
        assertEquals(new TeamHudLayout(1.0F, 1, 0, 0, 30), TeamHudLayout.fit(427, 120, 1.0, 20, 30, -3));
        assertEquals(new TeamHudLayout(1.0F, 20, 4, 80, 5), TeamHudLayout.fit(427, 2000, 1.0, 50, 100, 9));
        assertEquals(new TeamHudLayout(0.1F, 1, 0, 0, 1), TeamHudLayout.fit(10, 10, 1.0, 5, 0, 0));
    }
}
