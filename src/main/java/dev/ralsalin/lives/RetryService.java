package dev.ralsalin.lives;

import com.mojang.logging.LogUtils;

import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;
import dev.ralsalin.util.CrashPoints;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Server-side orchestration of the dedicated-server "try again from a fresh
 * world" flow. The {@link RetryJournal} holds the decisions and the archive
 * protocol; this class owns only the server seams: when the new server starts
 * (where the intent is read), when the old one stops (where the old world is
 * archived), the confirmation command, and the diagnostic paths. Run state is
 * changed through {@link RunStateManager#mutate}.
 */
public final class RetryService {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * serverDir and activeReal are real (link-resolved) paths and activeLevel is the bare world
     * folder name. Only capture builds a Context, and it accepts only a direct, non-linked child
     * of the server directory.
     */
    private record Context(Path serverDir, String activeLevel, Path activeReal) { }

    /**
     * Keyed by server instance. An entry exists from beforeStateLoad until archiveOnShutdown or
     * forget, and every other entry point returns early without one.
     */
    private static final Map<MinecraftServer, Context> CONTEXTS = new ConcurrentHashMap<>();

    private RetryService() { }

    /**
     * Before the server loads its level. Captures the server context and, if the
     * journal shows this startup is the retry's new level, returns the new run's
     * id; otherwise null.
     */
    @Nullable
    public static UUID beforeStateLoad(MinecraftServer server) {
        // When m_6982_() is false, no context is captured, so onAboutToStart, archiveOnShutdown
        // and status all see no context.
        if (!server.m_6982_()) return null;
        Context ctx = capture(server);
        if (ctx == null) return null;
        // Stored before any journal check so that later hooks still have the context when no retry
        // is pending or the journal is corrupt.
        CONTEXTS.put(server, ctx);
        RetryJournal.Loaded l = RetryJournal.load(ctx.serverDir());
        if (l.status() != RetryJournal.Status.OK) return null;
        RetryJournal.Entry e = l.entry();
        // The new id applies only when the journal names this very level as its new one and has
        // reached PROPERTIES_PENDING. A DONE journal is only a receipt and must not hand its id
        // out again.
        if (!e.newLevelName.equals(ctx.activeLevel())
                || !e.atLeast(RetryJournal.Phase.PROPERTIES_PENDING)
                || e.phase() == RetryJournal.Phase.DONE) {
            return null;
        }
        // Without an origin the level loads with no preset id. UUID.fromString throws
        // IllegalArgumentException if newRunId is malformed.
        return RetryJournal.hasOrigin(ctx.serverDir(), e)
                ? UUID.fromString(e.newRunId) : null;
    }

    /**
     * SERVER_ABOUT_TO_START — reconcile any unfinished retry transaction. A
     * corrupt journal or a failed reconciliation locks the run.
     */
    public static void onAboutToStart(MinecraftServer server) {
        if (!server.m_6982_()) return;
        Context ctx = CONTEXTS.get(server);
        // If capture rejected the world folder, no reconciliation runs at all.
        if (ctx == null) return;
        RetryJournal.Loaded l = RetryJournal.load(ctx.serverDir());
        // No journal means no retry transaction is in flight.
        if (l.status() == RetryJournal.Status.ABSENT) return;
        // Nothing on disk is touched. requestRetry also refuses while the journal is corrupt, so
        // this lock repeats on every start until the file is renamed away.
        if (l.status() == RetryJournal.Status.CORRUPT) {
            LOGGER.error("[ralsalin] ***** {} is unreadable or invalid. No retry will run and "
                    + "none can be requested until an operator renames it away. Nothing was changed. *****",
                    ctx.serverDir().resolve("ralsalin-retry.json"));
            lock(RunStateManager.get(server), "invalid retry journal");
            return;
        }
        RetryJournal.Entry e = l.entry();
        RunStateManager mgr = RunStateManager.get(server);
        // A null probe tells startup that no run state is loaded.
        RetryJournal.RunProbe active = mgr == null ? null : new RetryJournal.RunProbe(
                String.valueOf(mgr.state().runId), mgr.state().state.name());
        RetryJournal.Result r;
        try {
            r = RetryJournal.startup(ctx.serverDir(), e, ctx.activeLevel(), active,
                    RetryService::probe, CrashPoints::maybeHalt);
        } catch (IOException ex) {
            LOGGER.error("[ralsalin] retry: startup reconciliation threw; journal kept, run locked.", ex);
            lock(mgr, "retry reconciliation error: " + ex.getMessage());
            return;
        }
        switch (r.outcome()) {
            case RETIRE_NEEDED -> {
                // The retry was confirmed but the retire was not written: complete it now.
                if (mgr == null || mgr.isLocked()) {
                    LOGGER.error("[ralsalin] retry: cannot complete retire (no manager or LOCKED).");
                    return;
                }
                // Mirrors the retire in requestRetry, including the runCount increment.
                mgr.mutate("RETIRED at startup (journal PREPARED); next level '"
                        + e.newLevelName + "'", s -> {
                    s.state = RunState.State.RETIRED;
                    s.runCount++;
                });
                // Only logged: the run is already RETIRED here and the journal catches up at the
                // next start.
                try {
                    RetryJournal.advance(ctx.serverDir(), e, RetryJournal.Phase.RETIRED);
                } catch (IOException ex) {
                    LOGGER.error("[ralsalin] retry: journal advance failed after retire; retried next start.", ex);
                }
                LOGGER.warn("[ralsalin] retry: completed the confirmed retire; stop the server "
                        + "cleanly to archive.");
            }
            // Logged only; this outcome does not lock the run.
            case REOPENED_OLD -> LOGGER.error("[ralsalin] ***** {} *****", r.message());
            case DONE -> LOGGER.info("[ralsalin] retry complete: {}", r.message());
            case FAIL_CLOSED -> {
                LOGGER.error("[ralsalin] ***** retry FAIL-CLOSED: {}. The run in '{}' is LOCKED "
                        + "until an operator checks the host file manager (old '{}', new '{}', "
                        + "archive '{}') and runs /ralsalin unlock. Nothing was deleted. *****",
                        r.message(), ctx.activeLevel(), e.oldLevelName, e.newLevelName, e.archiveName);
                lock(mgr, "retry fail-closed: " + r.message());
            }
            default -> LOGGER.info("[ralsalin] retry: {}", r.message());
        }
    }

    /**
     * SERVER_STOPPING — run the journal's shutdown step, which archives the old
     * world. A failure keeps the journal for the next start or stop.
     */
    public static void archiveOnShutdown(MinecraftServer server) {
        // Removed first so the context is dropped even when the step fails; the next start
        // captures a fresh one.
        Context ctx = CONTEXTS.remove(server);
        if (ctx == null) return;
        RetryJournal.Loaded l = RetryJournal.load(ctx.serverDir());
        // Absent or corrupt journal: nothing is archived at stop. A corrupt one is dealt with at
        // the next start.
        if (l.status() != RetryJournal.Status.OK) return;
        try {
            // activeReal is the real world path captured at startup, not re-resolved at stop.
            RetryJournal.Result r = RetryJournal.shutdown(ctx.serverDir(), l.entry(),
                    ctx.activeLevel(), ctx.activeReal(), RetryService::probe,
                    CrashPoints::maybeHalt);
            LOGGER.info("[ralsalin] retry at shutdown: {} (phase {}).",
                    r.message(), l.entry().phase);
        } catch (Exception ex) {
            LOGGER.error("[ralsalin] retry: shutdown step failed; journal kept, retried at "
                    + "next start/stop. Nothing deleted.", ex);
        }
    }

    /**
     * Operator-requested retry: prepares the journal and retires the current run.
     */
    @Nullable
    public static RetryJournal.Entry requestRetry(MinecraftServer server) {
        return requestRetry(server, false);
    }

    /**
     * automaticRestart only silences the chat announcements; the journal and retire steps are
     * identical. Returns null when the retry is refused.
     */
    @Nullable
    public static RetryJournal.Entry requestRetry(
            MinecraftServer server,
            boolean automaticRestart
    ) {
        RunStateManager mgr = RunStateManager.get(server);
        // A missing or LOCKED manager refuses every retry, including the one that goes through the
        // m_6982_() false branch.
        if (mgr == null || mgr.isLocked()) return null;
        if (!server.m_6982_()) {
            // Single-player worlds are not archived; the player starts a new world.
            RunLifecycle.announce(server, "Try again? Leave this world and create a new one; "
                    + "this world is kept untouched.");
            // This entry is never written to disk and only its phase is set, so callers must check
            // phase before reading other fields.
            RetryJournal.Entry singlePlayer = new RetryJournal.Entry();
            singlePlayer.phase = RetryJournal.Phase.SINGLEPLAYER.name();
            return singlePlayer;
        }
        Context ctx = CONTEXTS.get(server);
        // No context means capture rejected the world folder, so a dedicated retry cannot run.
        if (ctx == null) return null;
        RunState state = mgr.state();
        RetryJournal.Loaded existing = RetryJournal.load(ctx.serverDir());
        if (existing.status() == RetryJournal.Status.CORRUPT) {
            LOGGER.error("[ralsalin] retry refused: {} is corrupt; rename it away first.",
                    ctx.serverDir().resolve("ralsalin-retry.json"));
            return null;
        }
        if (existing.status() == RetryJournal.Status.OK) {
            RetryJournal.Entry e = existing.entry();
            // A completed predecessor receipt is not a second retry of this run.
            // Preserve it under its own identity, then fall through to a fresh
            // PREPARED transition.
            if (e.phase() != RetryJournal.Phase.DONE
                    || !e.newRunId.equals(state.runId.toString())
                    || !e.newLevelName.equals(ctx.activeLevel())) {
                // The same run already has a retry in progress. The existing entry is returned
                // instead of preparing a second one, so a repeated confirm does not retire twice
                // or bump runCount again.
                if (e.runId.equals(String.valueOf(state.runId))) {
                    if (!automaticRestart) RunLifecycle.announce(server,
                            e.phase() == RetryJournal.Phase.PREPARED
                                    ? "Retry retirement is pending. Restart cleanly to reconcile it before archiving."
                                    : "Retry is already scheduled: stop the server from the host to continue.");
                    return e;
                }
                // A journal left by a different run blocks any new retry until it is resolved.
                LOGGER.error("[ralsalin] retry refused: journal belongs to run {} (this is {}).",
                        e.runId, state.runId);
                return null;
            }
            try {
                // The receipt is named after the predecessor's runId, e.g. run "abc" gives
                // ralsalin-retry-completed-abc.json. An existing receipt is never overwritten.
                Path receipt = ctx.serverDir().resolve(
                        "ralsalin-retry-completed-" + e.runId + ".json");
                if (Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("completed receipt already exists");
                }
                // With ATOMIC_MOVE the journal either stays or is fully moved. A filesystem that
                // cannot move atomically throws IOException, and the retry is refused.
                Files.move(ctx.serverDir().resolve("ralsalin-retry.json"), receipt,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ex) {
                LOGGER.error("[ralsalin] retry refused: cannot preserve previous completion receipt.", ex);
                return null;
            }
        }
        RetryJournal.Entry e;
        try {
            // The PREPARED journal is written before the run is touched. A stop between this step
            // and the retire is finished at startup as RETIRE_NEEDED.
            e = RetryJournal.prepare(ctx.serverDir(), ctx.activeLevel(),
                    state.runId, state.state.name(), LocalDateTime.now());
        } catch (IOException ex) {
            LOGGER.error("[ralsalin] retry refused: {}", ex.getMessage());
            return null;
        }

        CrashPoints.maybeHalt("AFTER_RETRY_PREPARED");
        // Retire the run; if this write fails the PREPARED journal is completed
        // at the next start.
        try {
            mgr.mutate("RETIRED via /ralsalin retry confirm; next level '"
                    + e.newLevelName + "', archive '" + e.archiveName + "'", s -> {
                s.state = RunState.State.RETIRED;
                s.runCount++;
            });
        } catch (RuntimeException ex) {
            LOGGER.error("[ralsalin] retry: retire write failed; journal stays PREPARED and "
                    + "completes at next start.", ex);
            // Still returns the entry: the retry is scheduled even though the retire write failed.
            return e;
        }
        try {
            // Only logged, because the run is already RETIRED and the journal is reconciled at the
            // next start.
            RetryJournal.advance(ctx.serverDir(), e, RetryJournal.Phase.RETIRED);
        } catch (IOException ex) {
            LOGGER.error("[ralsalin] retry: journal advance failed; reconciled at next start.", ex);
        }
        CrashPoints.maybeHalt("AFTER_RETRY_RETIRED");
        if (!automaticRestart) RunLifecycle.announce(server, "Try again? Stop the server from "
                + "the host: this world is kept as '" + e.archiveName
                + "' and the next start creates '" + e.newLevelName
                + "' with a new seed. Nothing is deleted.");
        // Apply the retired state to everyone online, then resync clients.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            RunLifecycle.enforceLifecycle(player);
        }
        RalsaLinNet.syncAll(server);
        return e;
    }

    /**
     * Returns why a managed restart is not allowed for this server, or null
     * when it is.
     */
    @Nullable
    public static String managedRestartProblem(MinecraftServer server) {
        // Both a captured context and a manager are required before the journal is consulted.
        Context context = CONTEXTS.get(server);
        RunStateManager manager = RunStateManager.get(server);
        if (context == null || manager == null) {
            return "No verified dedicated-world context is available.";
        }
        return RetryJournal.managedRestartProblem(
                context.serverDir(),
                context.activeLevel(),
                new RetryJournal.RunProbe(
                        manager.state().runId.toString(),
                        manager.state().state.name()));
    }

    /**
     * Diagnostic lines; the list always holds at least one line.
     */
    public static List<String> status(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        Context ctx = CONTEXTS.get(server);
        if (ctx == null) {
            out.add("retry: not a dedicated server or no context");
            return out;
        }
        RetryJournal.Loaded l = RetryJournal.load(ctx.serverDir());
        out.add("active level: " + ctx.activeLevel());
        switch (l.status()) {
            case ABSENT -> out.add("retry: none scheduled");
            case CORRUPT -> out.add("retry: JOURNAL CORRUPT (ralsalin-retry.json); rename it away");
            case OK -> out.add("retry: phase=" + l.entry().phase
                    + " run=" + l.entry().runId
                    + " old=" + l.entry().oldLevelName
                    + " new=" + l.entry().newLevelName
                    + " archive=" + l.entry().archiveName
                    + " requested=" + l.entry().requestedAt);
            default -> { }
        }
        return out;
    }

    /**
     * Drops the context without any archive step.
     */
    public static void forget(MinecraftServer server) {
        CONTEXTS.remove(server);
    }

    @Nullable
    private static Context capture(MinecraftServer server) {
        try {
            // serverLexical keeps any links in its path, while serverDir resolves them. The world
            // must match both.
            Path serverLexical = server.m_6237_().toPath().toAbsolutePath().normalize();
            Path serverDir = serverLexical.toRealPath();
            Path world = server.m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize();
            Path name = world.getFileName();
            if (name == null) return null;
            // A missing world keeps its lexical path, but the isDirectory check below rejects it
            // anyway, so a missing folder is never accepted.
            Path real = Files.exists(world) ? world.toRealPath() : world;
            // Only a direct, non-linked child of the server directory whose
            // lexical and real locations agree is accepted.
            if (!world.equals(serverLexical.resolve(name))
                    || !real.equals(serverDir.resolve(name))
                    || !Files.isDirectory(world, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(world)) {
                LOGGER.error("[ralsalin] Retry requires a direct, non-linked world "
                        + "folder under the server directory: {}", world);
                return null;
            }
            // Example: world at <serverDir>/world gives activeLevel "world". A world at
            // <serverDir>/a/world fails the direct-child check.
            return new Context(serverDir, name.toString(), real);
        } catch (IOException ex) {
            LOGGER.error("[ralsalin] retry: could not resolve the server directory.", ex);
            return null;
        }
    }

    /**
     * Read a world's persisted run identity straight from its
     * {@code data/lucky_run} NBT, without any running server: {@code run.dat}
     * first, then {@code run.dat.bak}. Returns null when neither holds a
     * readable run id.
     */
    @Nullable
    static RetryJournal.RunProbe probe(Path worldDir) {
        Path dir = worldDir.resolve("data").resolve("lucky_run");
        for (String f : new String[]{"run.dat", "run.dat.bak"}) {
            Path p = dir.resolve(f);
            // NOFOLLOW_LINKS skips a run.dat that is a symlink, which falls through to the backup.
            if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
                try (InputStream in = Files.newInputStream(p)) {
                    CompoundTag root = NbtIo.m_128939_(in);
                    // A primary that parses but has no runId falls through to run.dat.bak.
                    if (root == null || !root.m_128403_("runId")) continue;
                    return new RetryJournal.RunProbe(root.m_128342_("runId").toString(), root.m_128461_("state"));
                } catch (IOException ignored) {
                    // An unreadable primary can still recover a valid backup.
                }
            }
        }
        return null;
    }

    /**
     * Never throws. It does nothing when there is no manager or the run is already locked, so the
     * first lock reason is kept.
     */
    private static void lock(@Nullable RunStateManager mgr, String why) {
        if (mgr == null || mgr.isLocked()) return;
        try {
            mgr.mutate("LOCKED: " + why, s -> s.state = RunState.State.LOCKED);
        } catch (RuntimeException ex) {
            LOGGER.error("[ralsalin] retry: could not lock the run state "
                    + "(already fail-closed).", ex);
        }
    }
}
