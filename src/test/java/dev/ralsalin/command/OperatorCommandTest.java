/*
 * Exercises the /ralsalin operator commands against a running server: status, reconcile and
 * unlock, roster and observer edits, offer show and reroll, and the test subcommands that drive a
 * run. It also checks the integer bounds declared in the command tree and that permission level 2
 * is needed. Players are identified by TestSupport.offlineUuid. state() looks up the RunState
 * again on each call, so each assertion sees what the command just run changed.
 */
package dev.ralsalin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lwi.luckytweaks.SharedLives;
import dev.ralsalin.ConsoleTestBase;
import dev.ralsalin.econ.PurchaseService;
import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class OperatorCommandTest extends ConsoleTestBase {
    private static RunState state() {
        return RunStateManager.get(host.server).state();
    }

    private static UUID id(String name) {
        return TestSupport.offlineUuid(name);
    }

    private static void assertHas(String out, String... parts) {
        // The message is a supplier, so the full output is only built into text when a part is
        // missing.
        for (String part : parts) assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
    }

    @Test
    void statusShowsStateLivesAndRoster() {
        String out = run("join Sam", "/ralsalin status");
        assertHas(out, "state: ACTIVE", "lives: " + LuckyTweaksBridge.remaining(host.server) + "/"
                + LuckyTweaksBridge.max(host.server), "Sam  " + id("Sam"), "pending txn: none");
    }

    @Test
    void unlockLiftsTheLockOfACorruptRunThatReconcileRefuses() throws Exception {
        // The server is stopped before the run files are replaced, and start() then loads the
        // junk.
        host.stop();
        Path data = dir.resolve("world/data/lucky_run");
        Files.writeString(data.resolve("run.dat"), "junk");
        // Both run.dat and its .bak are unreadable, so no usable copy remains and the run comes up
        // LOCKED.
        Files.writeString(data.resolve("run.dat.bak"), "junk");
        start();
        assertHas(run("/ralsalin status"), "state: LOCKED");
        assertHas(run("/ralsalin offer reroll"), "no usable run state");
        // Reconcile refuses to resolve this lock, and only unlock lifts it. Afterwards run.dat is
        // larger than the 4 bytes of "junk", so it was written anew.
        assertHas(run("/ralsalin reconcile"), "Reconcile: LOCKED (manual resolution required)");
        assertHas(run("/ralsalin unlock"), "Unlock: unlocked -> ACTIVE");
        assertEquals(RunState.State.ACTIVE, state().state);
        assertTrue(Files.size(data.resolve("run.dat")) > 4);
    }

    @Test
    void reconcileRestoresALoweredLuckyTweaksCounterFromTheShadow() {
        run("join Rex", "/ralsalin test used 2");
        // Lowering LuckyTweaks' counter below the shadow's 2 makes reconcile raise it back. A
        // second reconcile then finds nothing to change.
        SharedLives.setUsed(host.server, 0);
        assertHas(run("/ralsalin reconcile"), "Reconcile: restored used 0 -> 2");
        assertEquals(2, SharedLives.used(host.server));
        assertHas(run("/ralsalin reconcile"), "Reconcile: no changes");
    }

    @Test
    void joiningEnrollsAndRosterCommandsEditTheRoster() {
        run("join Rita");
        // A login puts the player on both the roster and the contributors.
        assertTrue(state().roster.contains(id("Rita")) && state().contributors.contains(id("Rita")));
        assertHas(run("/ralsalin roster remove Rita"), "Removed Rita from the roster");
        assertFalse(state().roster.contains(id("Rita")));
        assertHas(run("/ralsalin roster add Rita"), "Added Rita");
        assertHas(run("/ralsalin roster list"), "Rita  " + id("Rita"));
    }

    @Test
    void rosterRulesKeepContributedLives() {
        run("join Ron");
        int max = LuckyTweaksBridge.max(host.server);
        assertHas(run("/ralsalin roster add Ron"), "Ron is already on the roster.");
        run("/ralsalin roster remove Ron");
        // Removing Ron from the roster keeps the lives he contributed, and his later rejoin adds
        // none, so max stays the same throughout.
        assertEquals(max, LuckyTweaksBridge.max(host.server), "removal keeps the allowance");
        assertHas(run("/ralsalin roster remove Ron"), "Ron is not on the roster.");
        assertHas(run("leave Ron", "join Ron"), "Ron rejoined the run roster (no extra lives");
        assertEquals(max, LuckyTweaksBridge.max(host.server), "a relogin adds no lives");
    }

    @Test
    void observerCommandsMarkAndClearAnObserver() {
        run("join Olga");
        assertHas(run("/ralsalin observer add Olga"), "Olga is now an observer");
        assertHas(run("/ralsalin observer list"), "Olga  " + id("Olga"));
        // An observer is taken off the roster but stays a contributor.
        assertFalse(state().roster.contains(id("Olga")));
        assertTrue(state().contributors.contains(id("Olga")));
        assertHas(run("/ralsalin observer remove Olga"), "Olga is no longer an observer.");
        assertFalse(state().observers.contains(id("Olga")));
    }

    @Test
    void observerRulesSkipLoginEnrollmentUntilRemoved() {
        run("join Otto", "/ralsalin observer add Otto");
        assertHas(run("/ralsalin observer add Otto"), "Otto is already an observer.");
        run("leave Otto", "join Otto");
        // Login enrollment skips observers.
        assertFalse(state().roster.contains(id("Otto")), "an observer is not enrolled at login");
        run("/ralsalin observer remove Otto");
        // Clearing observer status does not put Otto back on the roster; only his next login does.
        assertFalse(state().roster.contains(id("Otto")), "removal does not re-roster");
        assertHas(run("/ralsalin observer remove Otto"), "Otto is not an observer.");
        run("leave Otto", "join Otto");
        assertTrue(state().roster.contains(id("Otto")));
    }

    @Test
    void offerShowListsLinesAndRerollReplacesTheOfferAtTheSameIndex() {
        RunState.Offer old = state().currentOffer;
        // Each offer line is listed as "[i] deposited/count deposited".
        assertHas(run("/ralsalin offer show"), "Offer " + old.offerId + " (index " + old.index,
                "[0] " + state().lineDeposit(0) + "/" + old.lines.get(0).count + " deposited");
        assertHas(run("/ralsalin offer reroll"), "New offer: ");
        assertNotEquals(old.offerId, state().currentOffer.offerId);
        // Reroll replaces the offer id but keeps the index.
        assertEquals(old.index, state().currentOffer.index);
    }

    @Test
    void testSubcommandsDriveTheRun() {
        run("join Kim", "/ralsalin offer reroll");
        // Creating a FakePlayer through the test subcommand also puts it on the roster.
        assertHas(run("/ralsalin test fakeplayer Fay"), "FakePlayer 'Fay'");
        assertTrue(state().roster.contains(id("Fay")));
        assertHas(run("/ralsalin test reroll Fay"), "OK: Rerolled");
        RunState.Line line = state().currentOffer.lines.get(0);
        assertHas(run("/ralsalin test fakeplayer Fay give " + line.itemId + " 1"), "Gave 1 to FakePlayer 'Fay'.");
        assertHas(run("/ralsalin test pay Fay 0"), "OK: Contributed 1.");
        assertEquals(1, state().lineDeposit(0));
        int r = state().recoveries;
        // Synthetic recoveries are committed to the run, so R rises by exactly 2.
        assertHas(run("/ralsalin test recoveries 2"), "Committed 2 synthetic recoveries", "R=" + (r + 2));
        assertHas(run("/ralsalin test used 1"), "used=1 ");
        assertEquals(1, state().ltShadow.used);
        assertHas(run("/ralsalin test kill Kim"), "Killed Kim.");
        // The used count was just set to 1, so a value above 1 shows that the kill spent a life.
        assertTrue(SharedLives.used(host.server) > 1, "the death spent a life");
        assertHas(run("/ralsalin test crashat AFTER_COMMIT_WRITE"), "Crash point armed: AFTER_COMMIT_WRITE");
        // "crashat none" disarms the crash point, and status then reports NONE.
        assertHas(run("/ralsalin test crashat none", "/ralsalin status"), "crash point armed: NONE");
    }

    @Test
    void testSubcommandRules() {
        // give alone creates Gus holding 150 pumpkins without enrolling him.
        run("/ralsalin test fakeplayer Gus give minecraft:pumpkin 150");
        // The suggestion comes out at the 150 Gus holds.
        assertEquals(150, PurchaseService.suggestedContribution(TestSupport.existingFake("Gus"), "minecraft:pumpkin", 1000));
        assertFalse(state().roster.contains(id("Gus")), "give alone does not enroll");
        // kill refuses a FakePlayer, and pay, reroll and kill all refuse an unknown name.
        assertHas(run("/ralsalin test kill Gus"), "'Gus' is a FakePlayer");
        assertHas(run("/ralsalin test pay Ghost 0", "/ralsalin test reroll Ghost", "/ralsalin test kill Ghost"),
                "no such player/FakePlayer: Ghost");
        // An index equal to the line count is one past the last line, so it is out of range.
        assertHas(run("/ralsalin test pay Gus " + state().currentOffer.lines.size()), "line out of range");
        // Gus holds items but is not on the roster, so he cannot pay.
        assertHas(run("/ralsalin test pay Gus 0"), "REFUSED: Only roster members");
    }

    @Test
    void argumentBoundsDeclaredByTheCommandTreeAreEnforced() {
        run("join Bea");
        // These are Brigadier's own range messages: used accepts 0 and up, and pay's line index
        // accepts at most 63.
        assertHas(run("/ralsalin test used -1"), "Integer must not be less than 0, found -1");
        assertHas(run("/ralsalin test pay Bea 64"), "Integer must not be more than 63, found 64");
    }

    @Test
    void playerBelowPermissionTwoIsRefused() {
        run("join Pat");
        // Below level 2 the command is not offered to the player, who gets the generic
        // unknown-command reply.
        assertHas(run("op Pat 1", "as Pat /ralsalin status"), "[chat to Pat] Unknown or incomplete command");
        assertHas(run("op Pat 2", "as Pat /ralsalin status"), "[chat to Pat] === Lucky World status ===");
    }
}
