/*
 * Tests the Omega lucky block, the chest-loot bonus and the Ender Dragon damage cap and win check
 * on a console-hosted server. Omega tests place the block with the OMEGA line, fix the next roll
 * with seedFor, trigger it with use or mine, and then inspect entities, replies and run state. The
 * state helper writes RunState directly through RunStateManager.mutate, so tests can check how
 * ACTIVE and LOCKED runs gate rewards, disasters and the win. Loot tests write JSON to
 * ChestBonusConfig.path() and reload it. Dragon tests change RalsaLinConfig values inside
 * try/finally so that later tests see the defaults.
 */
package dev.ralsalin.omega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsalin.ConsoleTestBase;
import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.loot.ChestBonusConfig;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class ContentTest extends ConsoleTestBase {
    /**
     * Places the block at 3 64 3, the position every use and mine command in these tests targets.
     */
    private static final String OMEGA = "setblock 3 64 3 ralsalin:omega_lucky_block";

    /** The console line that seeds the level random so the next Omega roll is the given one. */
    private static String seedFor(int roll) {
        // Counts up from 0 until the generator built from the seed returns the wanted roll; the
        // tests only ask for rolls in 0..99, the range fromRoll accepts.
        long seed = 0;
        while (RandomSource.m_216335_(seed).m_188503_(100) != roll) seed++;
        return "seed " + seed;
    }

    private static String id(Entity e) {
        // The first 8 characters of the entity's id, the short form the kill, hurt and convert
        // commands are given.
        return e.m_20148_().toString().substring(0, 8);
    }

    /**
     * Copies the level's entities into a list so that several filters can run over the same
     * snapshot.
     */
    private static List<Entity> all(ServerLevel level) {
        List<Entity> list = new ArrayList<>();
        level.m_8583_().forEach(list::add);
        return list;
    }

    private static void state(RunState.State to) {
        // Sets the state directly and clears won, so switching state never carries a win into
        // later checks.
        RunStateManager.get(host.server).mutate("test", s -> { s.state = to; s.won = false; });
    }

    @Test
    void omegaBlockRegistersCraftsAndOpensForEligiblePlayersOnly() {
        run("join Alice");
        ServerLevel level = host.server.m_129783_();
        CreativeModeTabs.m_269226_(level.m_246046_(), true, level.m_9598_());
        assertTrue(BuiltInRegistries.f_279662_.m_6246_(CreativeModeTabs.f_256968_).m_261235_()
                .stream().anyMatch(s -> s.m_150930_(OmegaContent.ITEM.get())));
        // A 3×3 grid of eight lucky block variants and a chance cube, one item per slot, which
        // must match a crafting recipe whose result is the Omega item.
        TransientCraftingContainer grid = new TransientCraftingContainer(host.player("Alice").f_36095_, 3, 3);
        int slot = 0;
        for (String id : List.of("lucky:lucky_block", "lucky:amongus_lucky_block", "lucky:desert_lucky_block", "lucky:elemental_lucky_block",
                "lucky:fire_lucky_block", "lucky:pink_lucky_block", "lucky:summer_lucky_block", "lucky:water_lucky_block", "chancecubes:chance_cube"))
            grid.m_6836_(slot++, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id))));
        assertTrue(level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level).orElseThrow().m_5874_(grid, level.m_9598_()).m_150930_(OmegaContent.ITEM.get()));

        // Roll 0 falls in ARMORY, which consumes the block and leaves four armor item entities on
        // the ground.
        assertTrue(run(OMEGA, seedFor(0), "use Alice 3 64 3", "entities").contains("CONSUME; now Block{minecraft:air}"));
        assertEquals(4, all(level).stream().filter(e -> e instanceof ItemEntity i && i.m_32055_().m_41720_() instanceof ArmorItem).count());
        // Mining at roll 14 breaks the block with the "Block party" outcome and drops four pink
        // lucky blocks.
        String mined = run(OMEGA, seedFor(14), "mine Alice 3 64 3", "entities");
        assertTrue(mined.contains("Block party") && mined.contains("broken") && mined.contains("item=4 lucky:pink_lucky_block"), mined);

        // Adventure mode and removal from the roster each block both use and mine, so neither a
        // break nor a consume appears.
        String refused = run(OMEGA, "gamemode Alice adventure", "use Alice 3 64 3", "mine Alice 3 64 3", "gamemode Alice survival",
                "/ralsalin roster remove Alice", "use Alice 3 64 3", "mine Alice 3 64 3", "/ralsalin roster add Alice");
        assertFalse(refused.contains("broken") || refused.contains("CONSUME"), refused);
        // A LOCKED run refuses with a message and leaves the block in place.
        state(RunState.State.LOCKED);
        refused = run("use Alice 3 64 3", "mine Alice 3 64 3");
        state(RunState.State.ACTIVE);
        assertTrue(refused.contains("Omega needs an active run participant") && refused.contains("refused; now Block{ralsalin:omega_lucky_block}"), refused);
    }

    @Test
    void rollRangesFollowTheWeights() {
        // The weights add up to 100, so every roll from 0 to 99 maps to a value.
        assertEquals(100, Arrays.stream(OmegaRoll.values()).mapToInt(r -> r.weight).sum());
        int[] edges = {0, 34, 35, 54, 55, 59, 60, 99};
        OmegaRoll[] expected = {OmegaRoll.ARMORY, OmegaRoll.TOOL_VAULT, OmegaRoll.AXE_CHAMPION, OmegaRoll.EVOKER_CHAMPION,
                OmegaRoll.OMEGA_RELIC, OmegaRoll.SHARED_LIFE, OmegaRoll.CRATER, OmegaRoll.VEX_STORM};
        // Each sample roll must map to the value paired with it, and −1 and 100, just outside
        // 0..99, throw.
        for (int i = 0; i < edges.length; i++) assertEquals(expected[i], OmegaRoll.fromRoll(edges[i]));
        assertThrows(IllegalArgumentException.class, () -> OmegaRoll.fromRoll(-1));
        assertThrows(IllegalArgumentException.class, () -> OmegaRoll.fromRoll(100));
    }

    @Test
    void championFightsPaySharedLifeAndDisastersWaitForAnActiveRun() {
        run("join Bob");
        ServerLevel level = host.server.m_129783_();
        int bonus = RunStateManager.get(host.server).state().bonusLives;
        // Roll 59 maps to SHARED_LIFE and raises bonusLives by exactly one.
        assertTrue(run(OMEGA, seedFor(59), "use Bob 3 64 3").contains("one shared life"));
        assertEquals(bonus + 1, RunStateManager.get(host.server).state().bonusLives);

        // At roll 45 the champion is still missing after 59 ticks and appears on the 60th.
        run(OMEGA, seedFor(45), "use Bob 3 64 3", "tick 59");
        assertTrue(all(level).stream().noneMatch(e -> e.name().equals("Omega Revenant")));
        run("tick 1");
        Mob champion = (Mob) all(level).stream().filter(e -> e.name().equals("Omega Revenant")).findFirst().orElseThrow();
        Mob escort = (Mob) all(level).stream().filter(e -> e.m_6095_() == EntityType.f_20458_ && e != champion).findFirst().orElseThrow();
        assertEquals(100, champion.m_21233_());
        // The champion resists conversion while its escort converts to a zombie.
        assertTrue(run("convert " + id(champion)).contains("did not convert"));
        assertTrue(run("convert " + id(escort)).contains("converted into minecraft:zombie"));
        String died = run("kill " + id(champion));
        // Killing the champion announces the defeat and drops three enchanted golden apples.
        assertTrue(died.contains("Omega champion defeated") && run("entities").contains("item=3 minecraft:enchanted_golden_apple"), died);
        // A second drops event for the same champion ends with no drops, so the reward is paid
        // only once.
        LivingDropsEvent again = new LivingDropsEvent(champion, level.m_269111_().m_287172_(), new ArrayList<>(), 0, true);
        MinecraftForge.EVENT_BUS.post(again);
        assertTrue(again.getDrops().isEmpty());

        // Under peaceful, the roll 50 fight still drops 64 arrows but no Arcanist stays in the
        // level; difficulty is put back before the check.
        host.server.m_129827_(Difficulty.PEACEFUL, true);
        run(OMEGA, seedFor(50), "use Bob 3 64 3", "tick 60");
        host.server.m_129827_(Difficulty.NORMAL, true);
        assertTrue(run("entities").contains("item=64 minecraft:arrow") && all(level).stream().noneMatch(e -> e.name().equals("Omega Arcanist")));

        // Roll 85 adds 16 entities of the checked type after 60 ticks; a second roll whose 60
        // ticks pass while the run is LOCKED adds none.
        run(OMEGA, seedFor(85), "use Bob 3 64 3", "tick 60");
        assertEquals(16, all(level).stream().filter(e -> e.m_6095_() == EntityType.f_20523_).count());
        run(OMEGA, seedFor(85), "use Bob 3 64 3");
        state(RunState.State.LOCKED);
        run("tick 60");
        state(RunState.State.ACTIVE);
        assertEquals(16, all(level).stream().filter(e -> e.m_6095_() == EntityType.f_20523_).count());
    }

    @Test
    void chestLootGetsLuckyBlocksPerConfigAndDiscTablesLoseCubes() throws Exception {
        // Stronghold tables get a chance of 1 and min = max = 2 with variantChance 0, so exactly
        // two base lucky blocks are added to the three books.
        Files.writeString(ChestBonusConfig.path(), "{\"variantChance\":0,\"categories\":[{\"name\":\"s\",\"match\":[\"minecraft:chests/stronghold_\"],"
                + "\"chance\":1.0,\"min\":2,\"max\":2}]}");
        restart();
        assertTrue(run("loot minecraft:chests/stronghold_library minecraft:book*3")
                .contains("[3 minecraft:book, 1 lucky:lucky_block, 1 lucky:lucky_block]"));
        // A disc table loses its chance cube, while the dungeon table keeps its cube and the
        // entity table gets no bonus.
        assertTrue(run("loot lucky:chests/lbele_disc_fire chancecubes:chance_cube minecraft:apple").contains(": [1 minecraft:apple]"));
        String other = run("loot minecraft:chests/simple_dungeon chancecubes:chance_cube", "loot minecraft:entities/zombie minecraft:apple");
        assertTrue(other.contains(": [1 chancecubes:chance_cube]") && other.contains(": [1 minecraft:apple]"), other);
    }

    @Test
    void chestBonusRulesAndConfigFallbacks() throws Exception {
        ChestBonusConfig c = ChestBonusConfig.defaults();
        // A block's chest table and a path without a namespace are not container tables; other
        // namespaced chest paths are.
        assertFalse(c.isContainerTable("minecraft:blocks/chest"));
        assertFalse(c.isContainerTable("chests/stronghold_corridor"));
        assertTrue(c.isContainerTable("kaisyn:outpost/tower") && c.isContainerTable("minecraft:chests/igloo_chest"));
        assertEquals("stronghold", c.categoryFor("minecraft:chests/stronghold_corridor").name);
        assertEquals("routine", c.categoryFor("minecraft:chests/simple_dungeon").name);
        assertNull(c.categoryFor("other:chests/x"));

        // Broken JSON disables the bonus; an empty file gives the five default categories;
        // explicit nulls give no categories; a missing file is recreated on disk with defaults.
        Files.writeString(ChestBonusConfig.path(), "{ broken");
        assertFalse(ChestBonusConfig.load().enabled);
        Files.writeString(ChestBonusConfig.path(), "");
        assertEquals(5, ChestBonusConfig.load().categories.size());
        Files.writeString(ChestBonusConfig.path(), "{\"categories\":null,\"variantItems\":null}");
        assertTrue(ChestBonusConfig.load().categories.isEmpty());
        Files.delete(ChestBonusConfig.path());
        assertTrue(ChestBonusConfig.load().enabled && Files.exists(ChestBonusConfig.path()));

        // min above max gives min; an unknown variant falls back to the base; an unknown base gives nothing.
        Files.writeString(ChestBonusConfig.path(), "{\"variantChance\":1,\"variantItems\":[\"nope:cube\"],\"categories\":[{\"match\":[\"x:\"],"
                + "\"chance\":1,\"min\":3,\"max\":1}]}");
        // min 3 above max 1 gives three items, and the unknown variant falls back to the base
        // lucky block.
        ChestBonusConfig.load();
        assertTrue(run("loot x:chest").contains(": [1 lucky:lucky_block, 1 lucky:lucky_block, 1 lucky:lucky_block]"));
        // An unknown base item adds nothing, even at chance 1.
        Files.writeString(ChestBonusConfig.path(), "{\"baseItem\":\"nope:block\",\"categories\":[{\"match\":[\"x:\"],\"chance\":1}]}");
        ChestBonusConfig.load();
        assertTrue(run("loot x:chest").contains(": []"));
        // Deleting the file and reloading puts the defaults back for the tests that follow.
        Files.delete(ChestBonusConfig.path());
        ChestBonusConfig.load();
    }

    @Test
    void dragonProbeShowsTheCappedHit() throws Exception {
        // The property only needs to be set during the restart, and is cleared in finally whatever
        // happens.
        System.setProperty("ralsalin.dragonProbe", "true");
        try {
            restart();
        } finally {
            System.clearProperty("ralsalin.dragonProbe");
        }
        assertTrue(run("/lrdragonprobe status").contains("NO_DRAGON players=0"));
        String out = run("/lrdragonprobe prepare", "tick", "/lrdragonprobe hit 1000", "/lrdragonprobe status");
        // A 1000-point hit is cut to 10, which is 5% of 200, the default fraction restored by the
        // governor test.
        assertTrue(out.contains("HIT accepted=true before=200.0 after=190.0") && out.contains("STATUS") && out.contains("health=190.0"), out);
    }

    @Test
    void governorCapsOnlyTheFightDragonByTheConfiguredFraction() throws Exception {
        restart();
        run("join Cara", "dim Cara end", "tick");
        ServerLevel end = host.server.m_129880_(Level.f_46430_);
        EnderDragon fight = (EnderDragon) end.m_8791_(end.m_8586_().m_288211_());
        // A stray dragon in the End and one in the overworld, both outside the fight the End
        // tracks.
        EnderDragon stray = EntityType.ENDER_DRAGON.m_20615_(end), overworld = EntityType.ENDER_DRAGON.m_20615_(host.server.m_129783_());
        end.m_7967_(stray);
        host.server.m_129783_().m_7967_(overworld);
        // Both non-fight dragons take the full 50, going from 200 to 150.
        run("hurt " + id(stray) + " 50", "hurt " + id(overworld) + " 50");
        assertTrue(stray.m_21223_() == 150 && overworld.m_21223_() == 150);
        try {
            RalsaLinConfig.DRAGON_CAP_PCT.set(0.001);
            // At 0.001 the 50-point hit takes off only 0.5.
            assertTrue(run("hurt " + id(fight) + " 50").contains("200.0 -> 199.5"));
            RalsaLinConfig.DRAGON_CAP_PCT.set(1.0);
            // At 1.0 the full 50 gets through; turning the governor off lets 50 through even at
            // 0.05.
            assertTrue(run("tick 10", "hurt " + id(fight) + " 50").contains("199.5 -> 149.5"));
            RalsaLinConfig.DRAGON_CAP_PCT.set(0.05);
            RalsaLinConfig.DRAGON_GOVERNOR_ENABLED.set(false);
            assertTrue(run("tick 10", "hurt " + id(fight) + " 50").contains("149.5 -> 99.5"));
        } finally {
            RalsaLinConfig.DRAGON_CAP_PCT.set(0.05);
            RalsaLinConfig.DRAGON_GOVERNOR_ENABLED.set(true);
        }
    }

    @Test
    void killingTheFightDragonWinsTheRun() throws Exception {
        restart();
        state(RunState.State.ACTIVE);
        run("join Dan", "dim Dan end", "tick");
        ServerLevel end = host.server.m_129880_(Level.f_46430_);
        EnderDragon dragon = (EnderDragon) end.m_8791_(end.m_8586_().m_288211_());
        // The kill command is given twenty times, and 200 ticks pass before status is checked for
        // the win.
        for (int i = 0; i < 20; i++) run("kill " + id(dragon));
        String out = run("tick 200", "/ralsalin status");
        assertTrue(out.contains("VICTORY! The Ender Dragon is dead.") && out.contains("WON"), out);
    }

    @Test
    void onlyTheEndFightDragonOfAnActiveRunWins() throws Exception {
        restart();
        state(RunState.State.ACTIVE);
        run("join Eve", "dim Eve end", "tick");
        ServerLevel end = host.server.m_129880_(Level.f_46430_);
        EnderDragon stray = EntityType.ENDER_DRAGON.m_20615_(end), overworld = EntityType.ENDER_DRAGON.m_20615_(host.server.m_129783_());
        end.m_7967_(stray);
        host.server.m_129783_().m_7967_(overworld);
        EnderDragon fight = (EnderDragon) end.m_8791_(end.m_8586_().m_288211_());
        // With the governor off, no kill is cut down by the cap.
        RalsaLinConfig.DRAGON_GOVERNOR_ENABLED.set(false);
        try {
            run("kill " + id(stray), "kill " + id(overworld));
            // The fight dragon is killed only after the run is LOCKED, so even though all three
            // dragons are removed, won stays false.
            state(RunState.State.LOCKED);
            run("kill " + id(fight), "tick 200");
        } finally {
            RalsaLinConfig.DRAGON_GOVERNOR_ENABLED.set(true);
        }
        assertTrue(stray.isRemoved() && overworld.isRemoved() && fight.isRemoved());
        assertFalse(RunStateManager.get(host.server).state().won);
        // Sets the run back to ACTIVE after the check.
        state(RunState.State.ACTIVE);
    }
}
