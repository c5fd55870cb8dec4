/*
 * Drives a console-hosted server and client with scripted command lines through run(...) and
 * checks the printed text for the shared party, quest task presentation and milestone
 * advancements. The five @Order tests share players, the party and quest progress, so each one
 * relies on what the earlier ones left behind. The two tests without @Order run after them under
 * JUnit's ordering and call SharedTeamPlanner's pure planning functions directly, with random
 * UUIDs and no server state.
 */
package dev.ralsalin.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ralsalin.ConsoleTestBase;
import dev.ralsalin.client.ExchangeScreen;
import dev.ralsalin.quests.SharedTeamPlanner.Establish;
import dev.ralsalin.quests.SharedTeamPlanner.Plan;
import dev.ralsalin.quests.SharedTeamPlanner.Seen;
import dev.ralsalin.state.RunStateManager;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The tests share one server and run in order: the party of job 14 is the one Ann joins later. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestsTest extends ConsoleTestBase {
    /**
     * Looks the UUID up through the host by name, so the player must currently be joined.
     */
    private static UUID id(String name) {
        return host.player(name).m_20148_();
    }

    @Test
    @Order(1)
    void teamReconcileMakesOnePartyOfTheRosterAndALeavingOwnerHandsItOn() throws java.io.IOException {
        assertTrue(run("join Cal", "join Dee", "/ralsalin team status").contains("shared party: none yet"));
        // Reconcile must report two roster members, one of them joined into the party and no
        // failures.
        assertTrue(run("/ralsalin team reconcile").contains("members=2 joined=1 failed=0"));
        // The party is read back by the id recorded in run state; orElseThrow fails the test if
        // reconcile never recorded one.
        Team party = FTBTeamsAPI.api().getManager().getTeamByID(RunStateManager.get(host.server).state().sharedTeamId).orElseThrow();
        assertEquals(id("Cal"), party.getOwner());
        UUID dee = id("Dee");
        run("leave Cal");
        // Ownership must move to Dee, the remaining online member, as soon as the owner Cal
        // leaves.
        assertEquals(dee, party.getOwner());
        String status = run("join Cal", "/ralsalin team status");
        // After Cal rejoins, both UUIDs must still be listed as roster entries.
        assertTrue(status.contains(id("Cal") + " [roster]") && status.contains(dee + " [roster]"), status);
        restart();
        String kept = run("join Cal", "join Dee", "tick 40", "/ralsalin team status");
        // After the restart the recorded party id must persist with both members, and status must
        // not claim the party is ready.
        assertTrue(kept.contains("shared party: " + party.getId()) && kept.contains("members=2") && !kept.contains("party ready"), kept);
    }

    @Test
    @Order(2)
    void taskTypesShowTheSyncedStateAndTheirButtonsAct() {
        String q = run("join Ann", "client Ann", "tick 20", "quests");
        assertTrue(q.contains("ralsalin:lives_status [done]  button [Ledger]  badge [7/7]"), q);
        // The allowance counts three participants: Cal and Dee from the first test plus Ann.
        assertTrue(q.contains("Shared lives: 7/7  [ACTIVE]") && q.contains("Allowance: 7 from 3 participant(s)"), q);
        assertTrue(q.contains("ralsalin:life_exchange  button [Exchange]  badge [0/2]") && q.contains("Offer #1 (recoveries so far: 0)"), q);
        // The item task still shows 0 of the 8 required items, because Ann holds none yet.
        assertTrue(q.contains("ralsalin:victory  button [Pending]") && q.contains("ftbquests:item  button [Submit]  badge []\n  0 / 8"), q);
        run("task lives_status");
        assertInstanceOf(ExchangeScreen.class, host.minecraft.f_91080_);
        // Resetting the screen here means the next instanceof check passes only if life_exchange
        // opens its own ExchangeScreen.
        host.minecraft.m_91152_(null);
        run("task life_exchange");
        assertInstanceOf(ExchangeScreen.class, host.minecraft.f_91080_);
        // Clicking bonus_life before the items are gathered must report the unmet requirement
        // instead of granting anything.
        assertTrue(run("task bonus_life", "tick").contains("Complete Eight Gold and a Dropper"));
        q = run("give Ann gold_ingot 8", "tick 40", "quests");
        // With 8 gold ingots in her inventory, bonus_life switches to a Claim button.
        assertTrue(q.contains("ralsalin:bonus_life  button [Claim]") && q.contains("Click to claim your bonus life now."), q);
        assertTrue(run("task bonus_life", "tick").contains("Bonus life granted."));
    }

    @Test
    @Order(3)
    void presentationCompletesStatusBonusAndVictoryTasks() {
        // The bonus task must end up done after another gold delivery and claim, while victory
        // stays pending until the dragon dies.
        String q = run("give Ann gold_ingot 8", "tick 20", "task bonus_life", "tick 20", "quests");
        assertTrue(q.contains("ralsalin:lives_status [done]") && q.contains("ralsalin:bonus_life [done]"), q);
        assertTrue(q.contains("ralsalin:victory  button [Pending]"), q);
        run("dim Ann end", "tick");
        ServerLevel end = host.server.m_129880_(Level.f_46430_);
        // Fetches the dragon entity from the End level that Ann was just sent to.
        LivingEntity dragon = (LivingEntity) end.m_8791_(end.m_8586_().m_288211_());
        while (!dragon.m_21224_()) dragon.m_6074_(); // the dragon governor caps each hit
        q = run("tick 240", "quests"); // the body goes after 200 ticks, the 1 Hz poll presents the win
        assertTrue(q.contains("ralsalin:victory [done]  button [Won]") && q.contains("The Ender Dragon has fallen."), q);
    }

    @Test
    @Order(4)
    void craftingALuckyBlockVariantOrRespawningAwardsItsMilestone() {
        String out = run("join Eve", "craft Eve lucky:pink_lucky_block", "die Eve", "respawn Eve");
        // Crafting a lucky block variant awards its own craft advancement, and the death and
        // respawn award you_died.
        assertTrue(out.contains("Eve has made the advancement [ralsalin:craft/pink_lucky_block]"), out);
        assertTrue(out.contains("Eve has made the advancement [ralsalin:you_died]"), out);
    }

    @Test
    @Order(5)
    void milestonesSkipOtherItemsCreativeCraftersAndPlayersOffTheRoster() {
        // Each step checks a separate exclusion: a non-lucky item, a lucky block crafted in
        // creative, and a death after Fay is taken off the roster.
        String out = run("join Fay", "craft Fay minecraft:gold_ingot", "gamemode Fay creative", "craft Fay lucky:fire_lucky_block",
                "gamemode Fay survival", "/ralsalin roster remove Fay", "die Fay", "respawn Fay");
        assertFalse(out.contains("Fay has made the advancement"), out);
    }

    @Test
    void plannerKeepsAValidPartyElseAdoptsARosterPartyElseCreates() {
        // obs is on the roster but passed as the excluded set, and out is not on the roster at
        // all, although it is online with a party.
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), obs = UUID.randomUUID(), out = UUID.randomUUID();
        UUID recorded = UUID.randomUUID(), partyB = UUID.randomUUID(), partyOut = UUID.randomUUID();
        Set<UUID> roster = Set.of(a, b, c, obs);
        Seen sa = new Seen(a, a, false, true), sb = new Seen(b, partyB, true, false), sc = new Seen(c, c, false, true);
        List<Seen> online = List.of(new Seen(out, partyOut, true, false), new Seen(obs, obs, false, true), sa, sb, sc);

        // With the recorded party marked valid and nobody online, the plan keeps it and has no one
        // to add.
        assertEquals(new Plan(Establish.KEEP, recorded, null, List.of()), SharedTeamPlanner.plan(roster, Set.of(obs), List.of(), recorded, true, List.of()));
        // c already belongs to the recorded party and a is named in the last argument, so b is the
        // only member left to add.
        assertEquals(new Plan(Establish.KEEP, recorded, null, List.of(b)),
                SharedTeamPlanner.plan(roster, Set.of(obs), List.of(sa, sb, new Seen(c, recorded, true, false)), recorded, true, List.of(a)));
        // With the recorded party marked invalid, b's existing party is adopted with b as owner, a
        // and c join it, and obs and out are left out.
        assertEquals(new Plan(Establish.ADOPT, partyB, b, List.of(a, c)), SharedTeamPlanner.plan(roster, Set.of(obs), online, recorded, false, List.of()));
        assertEquals(Establish.NONE, SharedTeamPlanner.plan(roster, Set.of(obs), List.of(new Seen(a, null, false, false)), null, false, List.of()).establish());
        // When every roster member is excluded, nobody is left to establish a party.
        assertEquals(Establish.NONE, SharedTeamPlanner.plan(roster, Set.of(a, b, c, obs), online, null, false, List.of()).establish());
    }

    @Test
    void onlyALeavingOwnerHasASuccessorTheFirstOtherOnlineMember() {
        UUID owner = UUID.randomUUID(), m1 = UUID.randomUUID(), m2 = UUID.randomUUID(), stranger = UUID.randomUUID();
        // Scanning the online list in order, stranger is skipped because it is not a member, so m2
        // comes before m1.
        assertEquals(m2, SharedTeamPlanner.successor(owner, owner, List.of(owner, stranger, m2, m1), List.of(owner, m1, m2)));
        // m1 is not the owner, so it has no successor.
        assertNull(SharedTeamPlanner.successor(m1, owner, List.of(owner, m1, m2), List.of(owner, m1, m2)));
        // No other member is online, so the owner has no successor.
        assertNull(SharedTeamPlanner.successor(owner, owner, List.of(owner, stranger), List.of(owner, m1)));
    }
}
