/*
 * Tests the life exchange end to end. Lines are paid through the Exchange screen until a life is
 * recovered. It covers stale offers, the free reroll and the bonus life, the ended view's Try
 * Again path, client actions sent by the server, and player saves. Last come the payment rules and
 * the receipt kept in the player file, which decides after a crash whether a half-finished payment
 * is committed or aborted. Before each test Alice is the local client, with an empty inventory, on
 * a freshly rerolled offer. The crash tests halt a second JVM mid-payment, then start this class's
 * host in that directory so startup recovery settles the payment.
 */
package dev.ralsalin.econ;

import static org.junit.jupiter.api.Assertions.*;

import dev.ralsalin.ConsoleTestBase;
import dev.ralsalin.client.ExchangeScreen;
import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;
import host.Host;
import host.HostConsole;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExchangeTest extends ConsoleTestBase {
    static RunStateManager mgr() { return RunStateManager.get(host.server); }
    static RunState state() { return mgr().state(); }
    static RunState.Line line(int i) { return state().currentOffer.lines.get(i); }
    static ServerPlayer alice() { return host.player("Alice"); }

    /**
     * Adds up how many of the item, by registry id, the player holds in slots 0 through 40.
     */
    static int held(String name, String item) {
        int n = 0;
        for (int slot = 0; slot < 41; slot++) {
            ItemStack s = host.player(name).m_150109_().m_8020_(slot);
            if (!s.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString().equals(item)) n += s.m_41613_();
        }
        return n;
    }

    /** Alice plays the local client, on a fresh offer of an active run. */
    @BeforeEach
    void aliceOnAFreshOffer() {
        // Alice joins only the first time; later tests reuse her and the local client.
        if (alice() == null) run("join Alice", "client Alice");
        // Emptying her inventory and rerolling gives each test an unpaid offer and no leftover
        // items.
        alice().m_150109_().removeAll();
        run("/ralsalin offer reroll", "tick 20");
    }

    @Test
    void contributingEveryLineRecoversALifeWithTheReceiptInThePlayerFile() {
        List<RunState.Line> lines = List.copyOf(state().currentOffer.lines);
        UUID offer = state().currentOffer.offerId;
        int recoveries = state().recoveries, lives = LuckyTweaksBridge.remaining(host.server);
        RunState.Line l0 = lines.get(0);
        int before = held("Alice", l0.itemId);
        String out = run("give Alice " + l0.itemId + " " + l0.count, "exchange", "tick", "click Contribute", "screen", "/ralsalin status");
        // She holds the same count as before the give, so Contribute took exactly the line's
        // count.
        assertEquals(before, held("Alice", l0.itemId));
        assertTrue(out.contains("button [Complete] inactive") && out.contains("[0] " + l0.count + "/" + l0.count + " (remaining 0)"), out);
        // The receipt is read back from Alice's player file on disk, not from her in-memory data.
        assertTrue(state().isCommittedTxn(ReceiptIo.readOnDisk(host.server, alice().m_20148_())), "the receipt in the player file");
        assertEquals(recoveries, state().recoveries, "no life before every line is paid");
        // Paying every remaining line completes the offer: one more recovery, one more life, and a
        // new offer with no paid lines.
        for (RunState.Line l : lines.subList(1, lines.size())) run("give Alice " + l.itemId + " " + l.count, "tick", "click Contribute");
        assertEquals(recoveries + 1, state().recoveries);
        assertEquals(lives + 1, LuckyTweaksBridge.remaining(host.server));
        assertNotEquals(offer, state().currentOffer.offerId);
        assertFalse(state().anyLinePaid());
    }

    @Test
    void aContributionOnAnOfferReplacedMeanwhileIsRefusedAndTakesNothing() {
        RunState.Line l0 = line(0);
        run("give Alice " + l0.itemId + " " + l0.count, "exchange", "tick");
        int before = held("Alice", l0.itemId);
        // The reroll happens while the screen is open, so the screen's offer is stale by the time
        // Contribute is clicked.
        run("/ralsalin offer reroll");
        String out = run("click Contribute");
        assertTrue(out.contains("That offer is out of date"), out);
        assertEquals(before, held("Alice", l0.itemId));
        assertFalse(state().anyLinePaid());
        // Nothing was taken or deposited, and no transaction was left pending.
        assertNull(state().pendingTxn);
    }

    @Test
    void exchangeScreenRerollsOnceAndClaimsTheBonusLifeOnce() {
        run("give Alice gold_ingot 8", "tick 20"); // completes the bonus prerequisite quest
        UUID offer = state().currentOffer.offerId;
        int bonus = state().bonusLives;
        // The free reroll replaces the offer once, and its button then goes inactive.
        String out = run("exchange", "click Free reroll", "screen");
        assertNotEquals(offer, state().currentOffer.offerId);
        assertTrue(out.contains("Rerolled") && out.contains("button [Free reroll] inactive"), out);
        // The bonus life is granted once, and its button then goes inactive.
        out = run("click Bonus life", "screen");
        assertEquals(bonus + 1, state().bonusLives);
        assertTrue(out.contains("Bonus life granted") && out.contains("button [Bonus life] inactive"), out);
    }

    @Test
    void theEndedViewOffersTryAgainToAnOperatorAndConfirmingSendsRestart() {
        run("/ralsalin end testing", "tick 20", "exchange");
        // Try Again stays inactive until Alice is given permission level 2.
        assertTrue(run("screen").contains("button [Try Again] inactive"));
        run("op Alice 2", "tick 20");
        String out = run("click Try Again", "screen");
        assertTrue(out.contains("Screen: Start a fresh Lucky World?"), out);
        out = run("click Start countdown");
        assertTrue(out.contains("[chat to Alice] Restart unavailable"), out); // `ralsalin restart` ran as Alice
        // After the refusal the exchange screen stays open.
        assertInstanceOf(ExchangeScreen.class, host.minecraft.f_91080_);
        out = run("op Alice 0", "/ralsalin continue 3", "screen"); // synced, drawn before the next client tick
        // After continue, the ended view is replaced by the normal contribution view, with no
        // failure shown.
        assertTrue(out.contains("button [Contribute") && !out.contains("failed"), out);
        run("tick 20");
    }

    @Test
    void clientActionsSentByTheServerRun() {
        // Closing the screen first means the open_exchange action alone has to bring up
        // ExchangeScreen.
        host.minecraft.m_91152_(null);
        run("action open_exchange");
        assertInstanceOf(ExchangeScreen.class, host.minecraft.f_91080_);
        // The two-word argument becomes the file name exchange_view.png.
        run("action screenshot exchange view");
        assertTrue(Files.exists(dir.resolve("screenshots/exchange_view.png")));
        run("action open_quests");
        assertEquals("Quests", host.minecraft.f_91080_.getTitle().getString());
    }

    @Test
    void savingAPlayerFiresSaveToFileForThatPlayerOnly() {
        run("join Bob");
        UUID id = alice().m_20148_();
        SaveToFileWatcher.arm(id);
        run("save Bob");
        // Saving Bob does not fire Alice's armed watch.
        assertFalse(SaveToFileWatcher.fired(id));
        SaveToFileWatcher.arm(id);
        run("save Alice");
        assertTrue(SaveToFileWatcher.fired(id));
        assertFalse(SaveToFileWatcher.fired(id), "one answer per arm");
        run("leave Bob");
    }

    // --- payment rules and recovery paths -------------------------------------------------------

    @Test
    void requestErrorsAndSlotPlans() {
        // A null result means the request passes. With first 10, the fifth argument 6 against a
        // second of 7 gives stale progress, and a fourth argument of 0 gives non-positive amount.
        // A second and fifth of 11 against a first of 10 give invalid authoritative line.
        assertEquals("stale progress", PartialPaymentRules.requestError(10, 7, 0, 99, 6));
        assertEquals("non-positive amount", PartialPaymentRules.requestError(10, 7, 5, 0, 7));
        assertEquals("amount exceeds remaining", PartialPaymentRules.requestError(10, 7, 50, 4, 7));
        assertEquals("insufficient availability", PartialPaymentRules.requestError(10, 0, -5, 1, 0));
        assertEquals("invalid authoritative line", PartialPaymentRules.requestError(10, 11, 50, 1, 11));
        assertNull(PartialPaymentRules.requestError(10, 7, 3, 3, 7));
        // Slot 1 is tagged and slot 2 holds another item, so only slots 0 and 40 count for "a": 5
        // + 10 = 15.
        List<PartialPaymentRules.Slot> slots = List.of(slot(0, "a", 5, false), slot(1, "a", 9, true), slot(2, "b", 9, false), slot(40, "a", 10, false));
        assertEquals(15, PartialPaymentRules.available(slots, "a"));
        // Paying 8 takes all 5 from slot 0, then 3 from slot 40.
        assertEquals("[0x5, 40x3]", PartialPaymentRules.plan(slots, "a", 8).stream().map(r -> r.slot + "x" + r.count).toList().toString());
        // 16 is more than the 15 available, so plan returns null rather than a partial plan.
        assertNull(PartialPaymentRules.plan(slots, "a", 16), "a shortfall plans nothing");
        // MAX_VALUE plus 5 would overflow an int, yet available stays at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, PartialPaymentRules.available(List.of(slot(0, "a", Integer.MAX_VALUE, false), slot(1, "a", 5, false)), "a"));
    }

    static PartialPaymentRules.Slot slot(int index, String item, int count, boolean tagged) {
        return new PartialPaymentRules.Slot(index, item, count, tagged);
    }

    /**
     * Builds a pending payment by Alice of amount items of one line, taken from slot 0.
     * expectedDeposited is the line's deposit at the moment of building.
     */
    static RunState.PendingTxn pending(RunState s, int lineIdx, int amount) {
        RunState.PendingTxn p = new RunState.PendingTxn();
        p.txnId = UUID.randomUUID();
        p.playerUuid = alice().m_20148_();
        p.runId = s.runId;
        p.offerId = s.currentOffer.offerId;
        p.lineIdx = lineIdx;
        p.itemId = s.currentOffer.lines.get(lineIdx).itemId;
        p.amount = amount;
        p.expectedDeposited = s.lineDeposit(lineIdx);
        p.plannedRemovals.add(new RunState.Removal(0, amount, p.itemId));
        return p;
    }

    @Test
    void aCommitOfAnotherTransactionIsRefusedAndDepositsNothing() {
        // A copy loaded from the saved state keeps the live run untouched by this test.
        RunState s = RunState.load(state().save());
        s.pendingTxn = pending(s, 0, s.currentOffer.lines.get(0).count);
        // A commit naming another transaction id throws and deposits nothing.
        assertThrows(IllegalStateException.class, () -> PartialPaymentRules.applyCommit(s, UUID.randomUUID(), () -> s.currentOffer));
        assertEquals(0, s.lineDeposit(0));
    }

    @Test
    void refusedRequestsChangeNothingAndALockedPaymentQuarantinesTheExchange() {
        ServerPlayer a = alice();
        RunState.Line l = line(0);
        UUID run = state().runId, offer = state().currentOffer.offerId;
        int rec = state().recoveries;
        // The saved state is kept as text, so comparing it afterwards shows that none of the
        // refused requests changed anything.
        String before = state().save().toString();
        // Refused in turn: nothing held, the wrong item, a recovery count one too high, and an
        // unknown run id.
        assertFalse(PurchaseService.payLine(a, run, offer, 0, l.itemId, 1, 0, rec).ok(), "nothing held");
        run("give Alice " + l.itemId + " " + l.count);
        assertFalse(PurchaseService.payLine(a, run, offer, 0, "minecraft:dirt", 1, 0, rec).ok());
        assertFalse(PurchaseService.payLine(a, run, offer, 0, l.itemId, 1, 0, rec + 1).ok());
        assertFalse(PurchaseService.payLine(a, UUID.randomUUID(), offer, 0, l.itemId, 1, 0, rec).ok());
        assertEquals(before, state().save().toString());
        // A locked pending payment stands for one awaiting verification. While it exists, pay is
        // quarantined and reroll and bonus are refused.
        mgr().mutate("test: a payment awaiting verification", x -> {
            x.pendingTxn = pending(x, 0, 1);
            x.pendingTxn.locked = true;
        });
        assertTrue(PurchaseService.payLine(a, run, offer, 0, l.itemId, 1, 0, rec).message().contains("quarantined"));
        assertFalse(PurchaseService.reroll(a, run, offer).ok());
        assertTrue(PurchaseService.claimBonus(a, run).message().contains("still pending"));
        run("/ralsalin unlock"); // the buyer is online and the file has no receipt: it stays locked
        assertTrue(state().pendingTxn.locked);
        // A missing player file with the buyer online keeps the quarantine.
        assertEquals(PurchaseService.PendingRecoveryDecision.RETAIN_QUARANTINE, PurchaseService.pendingRecoveryDecision(ReceiptIo.Verdict.FILE_MISSING, false));
        // Clears the payment through the recovery path, keyed by its txnId, so later tests start
        // unquarantined.
        mgr().mutateForPendingRecovery("test: resolved", state().pendingTxn.txnId, x -> x.pendingTxn = null);
    }

    @Test
    void bonusClaimsOncePerPlayerOrOncePerRunInTeamMode() {
        run("join Cara", "join Dan", "give Cara gold_ingot 8", "tick 20");
        UUID runId = state().runId;
        assertTrue(PurchaseService.claimBonus(host.player("Cara"), runId).ok());
        // In per-player mode each player claims once, so Cara's second claim fails.
        assertFalse(PurchaseService.claimBonus(host.player("Cara"), runId).ok());
        // In team mode Dan's claim succeeds, after which Cara is refused with the team message.
        // finally restores per_player for other tests.
        RalsaLinConfig.BONUS_MODE.set("team");
        try {
            assertTrue(PurchaseService.claimBonus(host.player("Dan"), runId).ok());
            assertTrue(PurchaseService.claimBonus(host.player("Cara"), runId).message().contains("team bonus life has already been claimed"));
        } finally {
            RalsaLinConfig.BONUS_MODE.set("per_player");
        }
        run("leave Cara", "leave Dan");
    }

    @Test
    void receiptVerdictsReadThePlayerFile() throws Exception {
        ServerPlayer a = alice();
        var srv = host.server;
        UUID txn = UUID.randomUUID(), runId = state().runId, id = a.m_20148_();
        ReceiptIo.writeInMemory(a, txn, runId);
        // The receipt only reaches the file when Alice is saved; verifyOnDisk reads the file.
        run("save Alice");
        assertEquals(ReceiptIo.Verdict.MATCH, ReceiptIo.verifyOnDisk(srv, id, txn, runId));
        assertEquals(ReceiptIo.Verdict.ABSENT, ReceiptIo.verifyOnDisk(srv, id, UUID.randomUUID(), runId));
        // A receipt matches only when both the transaction id and the run id agree.
        assertEquals(ReceiptIo.Verdict.ABSENT, ReceiptIo.verifyOnDisk(srv, id, txn, UUID.randomUUID()), "another run's receipt");
        ReceiptIo.clearInMemory(a);
        run("save Alice");
        assertEquals(ReceiptIo.Verdict.ABSENT, ReceiptIo.verifyOnDisk(srv, id, txn, runId));
        UUID garbage = UUID.randomUUID();
        // A file that is not NBT gives UNREADABLE, while a player with no file at all gives
        // FILE_MISSING.
        Files.writeString(PlayerDataAccess.playerFile(srv, garbage), "not nbt");
        assertEquals(ReceiptIo.Verdict.UNREADABLE, ReceiptIo.verifyOnDisk(srv, garbage, txn, runId));
        assertEquals(ReceiptIo.Verdict.FILE_MISSING, ReceiptIo.verifyOnDisk(srv, UUID.randomUUID(), txn, runId));
    }

    /** The console in another JVM: Alice pays line 0 with the crash point armed, so the process halts mid-payment. */
    static RunState.Line crashWhilePaying(Path dir, String phase, boolean savedBefore) throws Exception {
        // Rebuilds this JVM's launch command, keeping any -javaagent and the classpath, so the
        // child runs HostConsole on dir.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(s -> s.startsWith("-javaagent")).forEach(cmd::add);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "host.HostConsole", dir.toString()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        PrintWriter in = new PrintWriter(p.getOutputStream(), true);
        BufferedReader out = p.inputReader();
        in.println("join Alice\n/ralsalin offer show");
        Matcher m = null;
        for (String s; m == null && (s = out.readLine()) != null; ) {
            Matcher found = Pattern.compile("\\[0] 0/(\\d+) deposited, \\d+ remaining, (\\S+)").matcher(s);
            if (found.find()) m = found;
        }
        assertNotNull(m);
        in.println("give Alice " + m.group(2) + " " + m.group(1) + (savedBefore ? "\nsave Alice" : "")
                + "\n/ralsalin test crashat " + phase + "\n/ralsalin test pay Alice 0\nstop");
        // The child's output is drained until it exits, so a full pipe cannot stall it.
        out.transferTo(java.io.Writer.nullWriter());
        // The child has to end with exit code 137.
        assertEquals(137, p.waitFor());
        // Returns the item and count Alice was given, for the caller's checks.
        return new RunState.Line(m.group(2), Integer.parseInt(m.group(1)));
    }

    /** Stops this class's server, starts one in dir (startup recovery runs), and Alice logs in there. */
    static void startIn(Path d) throws Exception {
        host.stop();
        // Replacing host and console means that run() and state() now talk to the server in d.
        host = Host.start(d, true);
        console = new HostConsole(host);
        run("join Alice");
    }

    @Test
    void aCrashMidPaymentIsResolvedFromThePlayerFileAtTheNextStart() throws Exception {
        Path saved = dir.resolve("crash-after-save"), unsaved = dir.resolve("crash-before-save");
        // The crash after the player save leaves the receipt in Alice's file. The crash after item
        // removal, with a save before paying, leaves a file holding the items and no receipt.
        RunState.Line paid = crashWhilePaying(saved, "AFTER_PLAYER_SAVE", false);
        RunState.Line kept = crashWhilePaying(unsaved, "AFTER_ITEMS_REMOVED", true);
        try {
            startIn(saved); // the receipt reached the file: committed once, the receipt cleared at login
            assertNull(state().pendingTxn);
            assertEquals(paid.count, state().lineDeposit(0));
            // The paid items are gone, and the receipt was cleared from memory at login.
            assertEquals(0, held("Alice", paid.itemId));
            assertNull(ReceiptIo.readInMemory(alice()));
            startIn(unsaved); // the file holds the items and no receipt: aborted
            assertNull(state().pendingTxn);
            assertFalse(state().anyLinePaid());
            // The aborted payment leaves her the full count she was given.
            assertEquals(kept.count, held("Alice", kept.itemId));
        } finally {
            // The class server is always restarted in dir, even when a check above fails.
            host.stop();
            start();
        }
    }
}
