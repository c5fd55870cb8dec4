/*
 * Tests the retry flow that retires an ended run and moves a dedicated server to a fresh level,
 * both end to end through the console and directly against RetryJournal. The first four tests run
 * in a fixed order on one shared server directory, so the journal, server.properties and level
 * names each one leaves (world, then world-r1, then world-r2) become the next one's starting
 * point. The later tests build worlds by hand in a per-test temporary directory, each with a
 * run.dat holding a run id and a state. They then call RetryJournal.prepare, advance, shutdown and
 * startup directly to check each phase change and each fail-closed outcome.
 */
package dev.ralsalin.lives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsalin.ConsoleTestBase;
import dev.ralsalin.lives.RetryJournal.Entry;
import dev.ralsalin.lives.RetryJournal.Outcome;
import dev.ralsalin.lives.RetryJournal.Phase;
import dev.ralsalin.lives.RetryJournal.RunProbe;
import dev.ralsalin.lives.RetryJournal.Status;
import dev.ralsalin.state.RunStateManager;
import host.Host;
import host.HostConsole;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order matters: tests 2 and 3 rely on the journal and level names left by test 1, and test 4
 * deletes the journal it corrupts so that the shared directory starts cleanly again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RetryTest extends ConsoleTestBase {

    /**
     * Read from the live run state, so it changes after each restart onto a new level.
     */
    private static String runId() { return RunStateManager.get(host.server).state().runId.toString(); }

    /**
     * Loads the journal from the shared server directory on every call instead of keeping an
     * entry.
     */
    private static Entry journal() { return RetryJournal.load(dir).entry(); }

    /**
     * Replaces the quoted backend value in the common TOML with a regex (a word-character value
     * only), then restarts so the server reads the new backend.
     */
    private static void backend(String name) throws IOException {
        Path toml = dir.resolve("config/ralsalin-common.toml");
        Files.writeString(toml, Files.readString(toml).replaceAll("backend = \"\\w+\"", "backend = \"" + name + "\""));
        restart();
    }

    @Test
    @Order(1)
    void retryConfirmRetiresTheEndedRunAndTheNextStartArchivesItAndOpensAFreshLevel() throws IOException {
        // Retry needs an ended run, so the run is ended first.
        run("join Alice", "/ralsalin end test");
        String old = runId();
        assertTrue(run("/ralsalin retry confirm").contains("Retry phase: RETIRED"));
        Entry e = journal();
        // Status names the old run id and the level move from world to world-r1.
        assertTrue(run("/ralsalin retry status").contains("phase=RETIRED run=" + old + " old=world new=world-r1"));
        // Stopping the server carries out the shutdown step: the journal reaches
        // PROPERTIES_WRITTEN and server.properties now names world-r1.
        host.stop();
        assertEquals(Phase.PROPERTIES_WRITTEN, journal().phase());
        assertTrue(Files.readString(dir.resolve("server.properties")).contains("level-name=world-r1"));
        // Starting on world-r1 completes the journal: the new level takes the newRunId fixed at
        // prepare time, and the old world is moved to archiveName, where the probe still finds the
        // retired run.
        start();
        assertEquals(e.newRunId, runId());
        assertTrue(run("/ralsalin retry status").contains("active level: world-r1\nretry: phase=DONE"));
        assertFalse(Files.exists(dir.resolve("world")));
        assertEquals(new RunProbe(old, "RETIRED"), RetryService.probe(dir.resolve(e.archiveName)));
        // The archive name is "world-ended-", the first 8 characters of the run id, then 8 date
        // digits and 6 time digits.
        assertTrue(e.archiveName.matches("world-ended-" + old.substring(0, 8) + "-\\d{8}-\\d{6}"));
    }

    @Test
    @Order(2)
    void pebblehostRestartCountsDownThenRetiresPublishesTheMarkerAndHalts() throws IOException {
        // The run id of the retry finished in test 1, used to find the receipt file that was kept.
        String previous = journal().runId;
        backend("pebblehost");
        String old = runId();
        run("/ralsalin end test");
        // Waiting 17 lets the countdown run through "Restarting now", after which the server
        // halts.
        String out = run("/ralsalin restart", "wait 17");
        assertTrue(out.contains("in 14 seconds...") && out.contains("in 1 second...") && out.contains("Restarting now"), out);
        assertFalse(host.server.isRunning());
        // The .reboot marker is left in the server directory, and the journal has already reached
        // RETIRED for the run that was just ended.
        assertTrue(Files.exists(dir.resolve(".reboot")));
        assertEquals(Phase.RETIRED, journal().phase());
        assertEquals(old, journal().runId);
        // the first retry's DONE journal is kept as a receipt
        assertTrue(Files.exists(dir.resolve("ralsalin-retry-completed-" + previous + ".json")));
        // The marker is removed before restarting by hand; the retry then lands on world-r2, since
        // world-r1 was used by test 1.
        Files.delete(dir.resolve(".reboot"));
        restart();
        assertEquals("world-r2", host.properties.getProperty("level-name"));
    }

    @Test
    @Order(3)
    void restartIsRefusedUnlessManagedAndOverAndCancelStopsTheCountdown() throws IOException {
        backend("pebblehost");
        // The run on the fresh level is still active here, so restart is refused.
        assertTrue(run("/ralsalin restart").contains("Restart refused: the run must be over"));
        run("/ralsalin end test");
        // The first cancel stops the countdown and keeps the run; the second finds nothing
        // running.
        String out = run("/ralsalin restart", "tick", "/ralsalin restart cancel", "/ralsalin restart cancel");
        assertTrue(out.contains("Restart canceled. The current run has been kept.") && out.contains("No restart countdown is running."), out);
        // With the manual backend, restart is not offered at all.
        backend("manual");
        assertTrue(run("/ralsalin restart").contains("Restart unavailable: the host must configure restart.backend=pebblehost"));
    }

    @Test
    @Order(4)
    void retryIsRefusedOnALockedRunAndOnASinglePlayerWorld(@TempDir Path sp) throws IOException {
        // A lone "{" cannot be parsed, so after the restart status reports the journal corrupt,
        // the run is LOCKED and retry is refused.
        Files.writeString(dir.resolve(RetryJournal.FILE_NAME), "{");
        restart();
        assertTrue(run("/ralsalin retry status").contains("JOURNAL CORRUPT"));
        assertTrue(run("/ralsalin retry confirm").contains("Retry refused"));
        assertTrue(run("/ralsalin status").contains("LOCKED"));
        host.stop();
        // A second host in its own temporary directory; the replies below show it is not treated
        // as a dedicated server, so retry points to the main menu and writes no journal.
        host = Host.start(sp, false);
        console = new HostConsole(host);
        run("/ralsalin end test");
        assertTrue(run("/ralsalin retry confirm").contains("Create a new world from the main menu"));
        assertTrue(run("/ralsalin retry status").contains("not a dedicated server"));
        assertFalse(Files.exists(sp.resolve(RetryJournal.FILE_NAME)));
        host.stop();
        // The corrupt journal in the shared directory is deleted before the original host starts
        // again.
        Files.delete(dir.resolve(RetryJournal.FILE_NAME));
        start();
    }

    // ---- the journal's phases and recovery paths ----

    @TempDir
    Path server;
    /**
     * A random run id for the hand-built worlds; JUnit makes a new test instance for each test, so
     * each test gets its own.
     */
    private final UUID run = UUID.randomUUID();

    /**
     * Creates <name>/level.dat as an empty file and writes an NBT run.dat under data/lucky_run
     * holding id and state under the keys runId and state.
     */
    private void world(String name, UUID id, String state) throws IOException {
        Path data = Files.createDirectories(server.resolve(name).resolve("data/lucky_run"));
        Files.writeString(server.resolve(name).resolve("level.dat"), "");
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("runId", id);
        tag.m_128359_("state", state);
        try (OutputStream out = Files.newOutputStream(data.resolve("run.dat"))) { NbtIo.m_128947_(tag, out); }
    }

    /**
     * Builds an old world whose run.dat says RETIRED, prepares a journal for it as ENDED, and
     * advances the journal to RETIRED.
     */
    private Entry retired() throws IOException {
        world("world", run, "RETIRED");
        Entry e = RetryJournal.prepare(server, "world", run, "ENDED", LocalDateTime.now());
        RetryJournal.advance(server, e, Phase.RETIRED);
        return e;
    }

    /**
     * Runs the shutdown step with the real path of the old world, RetryService::probe to read run
     * files, and a callback that does nothing.
     */
    private RetryJournal.Result shutdown(Entry e, String level) throws IOException {
        return RetryJournal.shutdown(server, e, level, server.resolve("world").toRealPath(), RetryService::probe, c -> { });
    }

    /**
     * Runs the startup step as if the level named by level had just loaded with the given run id
     * and state.
     */
    private RetryJournal.Result startup(Entry e, String level, String runId, String state) throws IOException {
        return RetryJournal.startup(server, e, level, new RunProbe(runId, state), RetryService::probe);
    }

    @Test
    void preparedJournalIsCompletedOrAdvancedAtStartupAndFailsClosedOnAnotherLevel() throws IOException {
        // With world-r3 already on disk, prepare picks world-r4 rather than the free world-r1.
        Files.createDirectories(server.resolve("world-r3"));
        Entry e = RetryJournal.prepare(server, "world", run, "ENDED", LocalDateTime.now());
        assertEquals("world-r4", e.newLevelName);
        // A second prepare fails while a journal already exists.
        assertThrows(IOException.class, () -> RetryJournal.prepare(server, "world", run, "ENDED", LocalDateTime.now()));
        // Old level, same run, still ENDED → RETIRE_NEEDED; a foreign run there, or the new level
        // while the journal is only prepared → FAIL_CLOSED; the old run already RETIRED →
        // REOPENED_OLD, which also advances the journal to RETIRED.
        assertEquals(Outcome.RETIRE_NEEDED, startup(e, "world", run.toString(), "ENDED").outcome());
        assertEquals(Outcome.FAIL_CLOSED, startup(e, "world", UUID.randomUUID().toString(), "ENDED").outcome());
        assertEquals(Outcome.FAIL_CLOSED, startup(e, "world-r4", e.newRunId, "ACTIVE").outcome());
        assertEquals(Outcome.REOPENED_OLD, startup(e, "world", run.toString(), "RETIRED").outcome());
        assertEquals(Phase.RETIRED, RetryJournal.load(server).entry().phase());
    }

    @Test
    void shutdownReservesTheNewLevelAndStartupArchivesOnlyAnUnlockedRetiredWorld() throws IOException {
        Entry e = retired();
        Files.writeString(server.resolve("server.properties"), "motd=x\nlevel-name=world\nlevel-seed=42\n");
        // Shutting down while world-r1 is the running level changes nothing: the outcome is KEEP
        // and the phase stays RETIRED.
        assertEquals(Outcome.KEEP, shutdown(e, "world-r1").outcome());
        assertEquals(Phase.RETIRED, e.phase());
        // Shutting down on the old level rewrites level-name to the new name and blanks
        // level-seed, leaving every other line and their order as they were.
        shutdown(e, "world");
        assertEquals(Phase.PROPERTIES_WRITTEN, RetryJournal.load(server).entry().phase());
        assertEquals("motd=x\nlevel-name=world-r1\nlevel-seed=\n", Files.readString(server.resolve("server.properties")));
        // The new level starting with an unexpected run id fails closed.
        assertEquals(Outcome.FAIL_CLOSED, startup(e, "world-r1", UUID.randomUUID().toString(), "ACTIVE").outcome());
        // While something holds the old world's session.lock, startup keeps the phase at
        // PROPERTIES_WRITTEN and reports the lock instead of archiving.
        try (FileChannel ch = FileChannel.open(server.resolve("world/session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = ch.lock()) {
            RetryJournal.Result r = startup(e, "world-r1", e.newRunId, "ACTIVE");
            assertTrue(r.outcome() == Outcome.KEEP && r.message().contains("still locked"), r.message());
        }
        assertEquals(Phase.PROPERTIES_WRITTEN, e.phase());
        // Once the lock is released the old world is renamed to archiveName and the journal
        // reaches DONE.
        assertEquals(Outcome.DONE, startup(e, "world-r1", e.newRunId, "ACTIVE").outcome());
        assertTrue(Files.exists(server.resolve(e.archiveName)) && !Files.exists(server.resolve("world")));
        assertEquals(Phase.DONE, RetryJournal.load(server).entry().phase());
    }

    @Test
    void startupFinishesARenameTheJournalMissedAndRefusesAnArchiveWithoutTheRun() throws IOException {
        Entry e = retired();
        shutdown(e, "world");
        // Moves the old world to its archive name by hand, as if the rename happened before the
        // journal could record it.
        Files.move(server.resolve("world"), server.resolve(e.archiveName));
        // An archive holding some other run fails closed; once the archive holds the journal's
        // run, startup accepts it and finishes.
        world(e.archiveName, UUID.randomUUID(), "RETIRED");
        assertEquals(Outcome.FAIL_CLOSED, startup(e, "world-r1", e.newRunId, "ACTIVE").outcome());
        world(e.archiveName, run, "RETIRED");
        assertEquals(Outcome.DONE, startup(e, "world-r1", e.newRunId, "ACTIVE").outcome());
        assertEquals(Phase.DONE, RetryJournal.load(server).entry().phase());
    }

    @Test
    void corruptJournalsAreClassifiedAndManagedRestartFollowsThePhase() throws IOException {
        // With no journal file the status is ABSENT.
        assertEquals(Status.ABSENT, RetryJournal.load(server).status());
        Entry e = retired();
        RunProbe retiredRun = new RunProbe(run.toString(), "RETIRED");
        // The problem check returns null only when the journal and the probed run agree and the
        // run is RETIRED; a different run, or a journal already past RETIRED, gives a message.
        assertNull(RetryJournal.managedRestartProblem(server, "world", retiredRun));
        assertTrue(RetryJournal.managedRestartProblem(server, "world", new RunProbe(UUID.randomUUID().toString(), "ENDED")).contains("different run"));
        RetryJournal.advance(server, e, Phase.PROPERTIES_WRITTEN);
        assertTrue(RetryJournal.managedRestartProblem(server, "world", retiredRun).contains("already pending"));
        // write refuses an entry whose new run id equals the old one.
        e.newRunId = e.runId;
        assertThrows(IOException.class, () -> RetryJournal.write(server, e));
        Path file = server.resolve(RetryJournal.FILE_NAME);
        // Renaming the archiveName key leaves valid JSON that is still classed as CORRUPT.
        Files.writeString(file, Files.readString(file).replace("\"archiveName\"", "\"archive\""));
        assertEquals(Status.CORRUPT, RetryJournal.load(server).status());
    }
}
