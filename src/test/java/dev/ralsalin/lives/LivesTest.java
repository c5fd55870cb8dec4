/*
 * Drives a console-hosted server through text commands (join, die, respawn, tick, dim, gamemode
 * and /ralsalin subcommands) and checks how the run state, the shared-life counts read through
 * SharedLives and LuckyTweaksBridge, the team HUD and players' game modes respond. Each test gets
 * its own temporary world from freshWorld, so no run state carries from one test into the next.
 * The helpers look players up on the host by name and read the RunState again on every call, so
 * each assertion sees the effect of the commands just run. Tests that change RalsaLinConfig values
 * put them back in finally blocks, because that config is shared by every test.
 */
package dev.ralsalin.lives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lwi.luckytweaks.SharedLives;

import dev.ralsalin.ConsoleTestBase;
import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.net.TeamHudPacket;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LivesTest extends ConsoleTestBase {
    /**
     * Root temporary directory, taken from the first dir seen; every later world is created
     * directly under it instead of inside the previous test's world.
     */
    private static Path base;

    /** Every test plays in a fresh world. */
    @BeforeEach
    void freshWorld() throws IOException {
        // Only the first call records base, since after that dir already points at a per-test
        // subfolder.
        if (base == null) base = dir;
        // The host is stopped before dir is replaced, so the old world is closed before start()
        // boots the new one.
        host.stop();
        dir = Files.createTempDirectory(base, "run");
        start();
    }

    /**
     * Looked up on every call rather than cached, so assertions see the state left by the commands
     * just run.
     */
    private static RunState state() { return RunStateManager.get(host.server).state(); }

    private static ServerPlayer p(String name) { return host.player(name); }

    private static UUID id(String name) { return p(name).m_20148_(); }

    private static GameType mode(String name) { return p(name).f_8941_.m_9290_(); }

    /**
     * Builds a HUD snapshot from the current state and picks the row with this name; orElseThrow
     * fails the test if the player has no row at all.
     */
    private static int hudDeaths(String name) {
        return TeamHudService.snapshot(host.server, state()).rows().stream()
                .filter(r -> r.name().equals(name)).findFirst().orElseThrow().deaths();
    }

    @Test // job 17
    void luckyTweaksMaxIsTheAllowanceOnceSomeoneJoined() {
        // With no one joined the maximum is 10; after two joins it becomes the run's allowance,
        // which status reports as 5/5.
        assertEquals(10, SharedLives.maxLives(host.server));
        run("join Alice", "join Bob");
        assertTrue(run("/ralsalin status").contains("lives: 5/5"));
        assertEquals(5, SharedLives.maxLives(host.server));
    }

    @Test // job 18
    void eachDeathSpendsOneLifeAndIsCountedForThatPlayer() {
        // Three deaths in all, two for Alice (with a respawn between) and one for Bob, so 5 − 3 =
        // 2 lives remain and both used counters read 3.
        run("join Alice", "join Bob", "die Alice", "respawn Alice", "die Alice", "die Bob explosion");
        assertTrue(run("/ralsalin status").contains("lives: 2/5   LuckyTweaks used: 3   shadow used: 3"));
        assertEquals(2, hudDeaths("Alice"));
        assertEquals(1, hudDeaths("Bob"));
        assertTrue(p("Bob").m_21224_());
        assertEquals("Bob blew up", state().lastDeathMessage);
    }

    @Test // jobs 18 and 19
    void lastLifeEndsTheRunAndHoldsPlayersInTheEndedMode() {
        // "test used 4" leaves one of five lives, and Alice's death spends it, which ends the run.
        run("join Alice", "join Bob", "/ralsalin test used 4", "die Alice");
        assertEquals(RunState.State.ENDED, state().state);
        assertEquals("shared lives exhausted", state().endedSnapshot.cause);
        assertEquals(GameType.SURVIVAL, mode("Bob")); // LuckyTweaks' own game over did not run
        // The ended-mode switch to spectator is checked only after two ticks have passed, not
        // straight after the death.
        run("tick 2");
        assertEquals(GameType.SPECTATOR, mode("Alice"));
        assertEquals(GameType.SPECTATOR, mode("Bob"));
        assertEquals(1, hudDeaths("Alice"));
        // Leaving spectator is refused while the run is ENDED, and the reply confirms Bob's mode
        // did not change.
        String refused = run("gamemode Bob survival");
        assertTrue(refused.contains("The run is ENDED; you cannot leave spectator"));
        assertTrue(refused.contains("Bob is in spectator"));
        // Respawning does not lift the ended mode either.
        run("respawn Alice");
        assertEquals(GameType.SPECTATOR, mode("Alice"));
    }

    @Test // job 5
    void endRecordsItsReasonOnlyForAnActiveRun() {
        run("join Alice");
        assertTrue(run("/ralsalin end storm ahead").contains("Run ended: storm ahead"));
        assertEquals("storm ahead", state().endedSnapshot.cause);
        // A second end is refused because the run is no longer ACTIVE.
        assertTrue(run("/ralsalin end").contains("Cannot end: run is ENDED"));
    }

    @Test // job 6
    void continueRestoresExactLivesModeAndPosition() {
        // Bob's creative mode and nether position are captured at the end; moving him to the
        // overworld afterwards shows that continue restores the snapshot rather than where he
        // stands now.
        run("join Alice", "join Bob", "gamemode Bob creative", "dim Bob nether", "/ralsalin end pause", "tick 2",
                "dim Bob overworld");
        assertEquals(GameType.SPECTATOR, mode("Bob"));
        // continue sets the remaining lives to exactly the given 2 and applies every pending
        // restoration, and a second continue is refused.
        run("/ralsalin continue 2");
        assertEquals(RunState.State.ACTIVE, state().state);
        assertEquals(2, LuckyTweaksBridge.remaining(host.server));
        assertEquals(GameType.CREATIVE, mode("Bob"));
        assertEquals(Level.f_46429_, p("Bob").m_9236_().m_46472_());
        assertEquals(GameType.SURVIVAL, mode("Alice"));
        assertTrue(state().pendingRestore.isEmpty());
        assertTrue(run("/ralsalin continue 2").contains("Cannot continue"));
    }

    @Test // job 7
    void grantAddsLivesOnlyToAnActiveRun() {
        // After one join and a grant of 2, status still reads full, with both numbers at 5.
        run("join Alice", "/ralsalin grant 2");
        assertTrue(run("/ralsalin status").contains("lives: 5/5"));
        run("/ralsalin end");
        // Once the run has ended a grant is refused and the maximum stays at 5.
        assertTrue(run("/ralsalin grant 1").contains("Cannot grant"));
        assertEquals(5, SharedLives.maxLives(host.server));
    }

    @Test // job 20
    void firstRosterEntryIntoNetherOrEndUnlocksThatStage() {
        // Carol is an observer, so her entry into the End unlocks nothing.
        run("join Alice", "join Carol", "/ralsalin observer add Carol", "dim Carol end");
        assertTrue(state().stageFlags.isEmpty());
        assertTrue(run("dim Alice nether").contains("materials unlocked (nether)"));
        // The two commands' output is checked together: returning to the nether does not announce
        // the unlock again.
        assertFalse(run("dim Alice overworld", "dim Alice nether").contains("unlocked"));
        run("dim Alice end");
        // stageFlags keeps the order of unlocking, nether first and then end.
        assertEquals(List.of("nether", "end"), List.copyOf(state().stageFlags));
    }

    @Test
    void nonFinalDeathIsLeftToLuckyTweaksUnlessRealDeathsAreOn() {
        run("join Alice", "join Bob");
        // The flag is shared config, so it is set back to true in finally even if the command
        // throws.
        RalsaLinConfig.REAL_DEATH_EVERY_TIME.set(false);
        String out;
        try { out = run("die Alice"); } finally { RalsaLinConfig.REAL_DEATH_EVERY_TIME.set(true); }
        assertFalse(p("Alice").m_21224_());
        assertFalse(out.contains("Alice died"));
        // Alice's death without a real death still spent a life, so Bob's death leaves 5 − 2 = 3.
        assertTrue(run("die Bob").contains("Bob died: 3 shared lives left"));
    }

    @Test
    void allowanceFormula() {
        RunState s = new RunState();
        s.adminGrants = 2;
        assertEquals(2, Allowance.maxLives(s, 3, 2));
        for (int i = 0; i < 3; i++) s.contributors.add(UUID.randomUUID());
        s.bonusLives = 1;
        s.recoveries = 1;
        // Worked case: 3 contributors with arguments 3 and 2 give 3 + 2·2, plus bonusLives 1,
        // recoveries 1 and adminGrants 2, which is 11.
        assertEquals(3 + 2 * 2 + 1 + 1 + 2, Allowance.maxLives(s, 3, 2));
        // Maximum-size arguments saturate at CLAMP instead of wrapping around.
        assertEquals(Allowance.CLAMP, Allowance.maxLives(s, Integer.MAX_VALUE, Integer.MAX_VALUE));
        s.adminGrants = -100;
        // A grant of −100 drives the total below zero, and the result is floored at 0.
        assertEquals(0, Allowance.maxLives(s, 3, 2));
        // One contributor gives just the 3 even with 50 as the third argument; with −5 and 1 for
        // two contributors the part is floored at 0.
        assertEquals(3, Allowance.contributorPart(1, 3, 50));
        assertEquals(0, Allowance.contributorPart(2, -5, 1));
    }

    @Test
    void grantsBeforeAnyParticipantLeaveLuckyTweaksMaxAlone() {
        // A grant made before anyone joins leaves LuckyTweaks' own maximum of 10 untouched and the
        // allowance at 0.
        run("/ralsalin grant 2");
        assertEquals(10, SharedLives.maxLives(host.server));
        assertTrue(run("/ralsalin status").contains("allowance: 0"));
    }

    @Test
    void lockedRunHoldsNonOperatorsAndRefusesLifecycleChanges() throws IOException {
        // With the server stopped, run.dat and its .bak are both overwritten with unreadable text,
        // so the next start cannot read the run and reports it as LOCKED.
        host.stop();
        Path runDat = dir.resolve("world/data/lucky_run/run.dat");
        Files.writeString(runDat, "garbage");
        Files.writeString(runDat.resolveSibling("run.dat.bak"), "garbage");
        start();
        // Olga is made an operator; Alice, who is not, is held in spectator.
        run("join Alice", "join Olga", "op Olga 2");
        assertEquals(GameType.SPECTATOR, mode("Alice"));
        assertTrue(run("gamemode Olga survival").contains("Olga is in survival"));
        // Under LOCKED the run refuses non-operator mode changes and every lifecycle command, and
        // the maximum stays at LuckyTweaks' 10.
        assertTrue(run("gamemode Alice survival").contains("The run is LOCKED"));
        assertTrue(run("/ralsalin end").contains("run is LOCKED"));
        assertTrue(run("/ralsalin continue 3").contains("run is LOCKED"));
        assertTrue(run("/ralsalin grant 1").contains("Cannot grant"));
        assertEquals(10, SharedLives.maxLives(host.server));
    }

    @Test
    void observersAreExemptFromEndedModeAndDeathCounting() {
        run("join Alice", "join Carol", "/ralsalin observer add Carol", "die Carol", "respawn Carol");
        // The observer's death moves LuckyTweaks' used counter to 1, but her own death count stays
        // 0.
        assertEquals(0, state().playerDeaths.get(id("Carol")).deaths);
        assertEquals(1, LuckyTweaksBridge.usedCounter(host.server));
        run("/ralsalin end", "tick 2");
        // Observers keep their mode after the end, may change it freely, and get no restore
        // snapshot.
        assertEquals(GameType.SURVIVAL, mode("Carol"));
        assertTrue(run("gamemode Carol creative").contains("Carol is in creative"));
        assertFalse(state().pendingRestore.containsKey(id("Carol")));
    }

    @Test
    void endRecordsRestorationsThatContinueAndLaterLoginsApply() {
        // "test used 6" followed by Alice's death ends the run; Dan left before that and Eve joins
        // after it, so the snapshots cover a dead player, an offline player and a late arrival.
        run("join Alice", "join Bob", "join Dan", "gamemode Bob adventure", "leave Dan", "/ralsalin test used 6",
                "die Alice", "join Eve", "tick 40");
        RunState.PlayerSnapshot alice = state().pendingRestore.get(id("Alice"));
        RunState.PlayerSnapshot bob = state().pendingRestore.get(id("Bob"));
        // Alice was dead when her snapshot was taken, so it holds no position.
        assertFalse(alice.hasPosition);
        assertEquals("ADVENTURE", bob.gameMode);
        assertEquals("minecraft:overworld", bob.dim);
        // Eve joined after the end: her snapshot records survival, while she herself is held in
        // spectator.
        assertEquals("SURVIVAL", state().pendingRestore.get(id("Eve")).gameMode);
        assertEquals(GameType.SPECTATOR, mode("Eve"));
        // Dan is offline, so his key is the name-based offline UUID built from "OfflinePlayer:"
        // and his name.
        UUID dan = UUID.nameUUIDFromBytes("OfflinePlayer:Dan".getBytes(StandardCharsets.UTF_8));
        assertFalse(state().pendingRestore.get(dan).hasPosition);
        run("/ralsalin continue 1");
        assertEquals(GameType.ADVENTURE, mode("Bob"));
        assertEquals(GameType.SPECTATOR, mode("Alice")); // still dead: restored on respawn
        // Dan's snapshot is applied when he logs back in, and that empties pendingRestore.
        run("respawn Alice", "join Dan");
        assertEquals(GameType.SURVIVAL, mode("Alice"));
        assertEquals(GameType.SURVIVAL, mode("Dan"));
        assertTrue(state().pendingRestore.isEmpty());
        // Applying Dan's restoration leaves a marker string in his persisted data, and its tail
        // ends with his UUID.
        assertTrue(p("Dan").getPersistentData().m_128469_("PlayerPersisted").m_128461_("lucky_run_restoration")
                .endsWith("/1/" + dan));
    }
}
