package dev.ralsalin.state;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * The fail-closed durable owner of {@link RunState} for one server, persisted at
 * {@code <world>/data/lucky_run/run.dat}.
 *
 * <h3>Failure model</h3>
 * <ul>
 *   <li><b>Read at load.</b> An absent {@code run.dat} creates a fresh {@code ACTIVE} run; a state that fails
 *       semantic validation is kept in memory but never rewritten by ordinary mutations; an unreadable generation
 *       pair forces {@code LOCKED}.</li>
 *   <li><b>Write on every mutation.</b> {@link #mutate(String, Consumer)} clones the {@link RunState}, applies a
 *       change to the clone, appends an audit line, and writes the {@code run.dat} generation through the
 *       atomic-file store. The in-memory state is replaced with the clone <b>only after the file write
 *       succeeds</b>. A failure leaves memory unchanged, enters fail-closed and is wrapped in the unchecked
 *       {@link RunStatePersistException}.</li>
 *   <li><b>Fail-closed in-memory state.</b> Once fail-closed, {@link #mutate(String, Consumer)} refuses further
 *       mutations; {@link #isFailClosed()} and {@link #isLocked()} report it.</li>
 * </ul>
 */
public final class RunStateManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** servers → managers, cached per server until {@link #remove(MinecraftServer)}. */
    private static final Map<MinecraftServer, RunStateManager> INSTANCES = new ConcurrentHashMap<>();

    private final MinecraftServer server;
    private final AtomicNbtFile fileStore;
    private volatile RunState state;
    /**
     * Volatile so threads that only read see the state swap in applyAndWrite and changes to the
     * flag without locking.
     */
    private volatile boolean failClosed = false;

    RunStateManager(MinecraftServer server, AtomicNbtFile fileStore, RunState state) {
        this.server = server;
        this.fileStore = fileStore;
        this.state = state;
    }

    /** @return {@code <world>/data/lucky_run} for the given server. */
    public static Path stateDir(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("data")
                .resolve("lucky_run");
    }

    /** @return {@code <world>/data/lucky_run/run.dat} for the given server. */
    public static Path stateFilePath(MinecraftServer server) {
        return stateDir(server).resolve("run.dat");
    }

    /**
     * Load (or create) the {@code run.dat}-backed run state for {@code server}, cached per server.
     * <ul>
     *   <li>Absent {@code run.dat} → a fresh {@code ACTIVE} state is built and written immediately.</li>
     *   <li>Existing state is cached exactly as loaded, without being rewritten on startup.</li>
     *   <li>Unreadable generations never rewrite the file and force {@code LOCKED}.</li>
     * </ul>
     *
     * @param server the running server
     * @return the cached {@code RunStateManager} for this server
     */
    public static RunStateManager load(MinecraftServer server) {
        return load(server, null);
    }

    /**
     * Load (or create) the run state for {@code server}, optionally with a specific fresh-run identifier used
     * only when {@code run.dat} is absent.
     */
    public static RunStateManager load(MinecraftServer server, @Nullable UUID freshRunId) {
        // The loader runs inside computeIfAbsent, so freshRunId is ignored once a manager is
        // cached, and a concurrent load for the same server waits instead of reading run.dat
        // twice.
        return INSTANCES.computeIfAbsent(server, s -> doLoad(s, freshRunId));
    }

    private static RunStateManager doLoad(MinecraftServer server, @Nullable UUID freshRunId) {
        Path file = stateFilePath(server);
        AtomicNbtFile store = new AtomicNbtFile(file);
        AtomicNbtFile.ReadResult result = store.read();

        RunState state;
        switch (result.status()) {
            case ABSENT -> {
                // A null freshRunId gets a random run identifier.
                state = RunState.newActive(freshRunId == null ? UUID.randomUUID() : freshRunId);
                LOGGER.info("[ralsalin] No run.dat found; created a fresh ACTIVE run (runId={}).", state.runId);
                RunStateManager created = new RunStateManager(server, store, state);
                try {
                    state.validateForPersistence();
                    store.write(state.save());
                } catch (IOException ex) {
                    // The unsaved fresh state is still cached and returned; the flag makes it act
                    // as LOCKED and mutate() refuses changes.
                    created.failClosed = true;
                    LOGGER.error("[ralsalin] Could not write the initial run.dat at {}; the manager is FAIL-CLOSED "
                            + "(behaves as LOCKED).", store.file(), ex);
                }
                // Returns early because the manager was already built above to carry the
                // fail-closed flag.
                return created;
            }
            case OK -> {
                // OK results carry the parsed tag.
                state = RunState.load(result.tag().orElseThrow());
                // The state is kept as parsed; applyAndWrite rejects any state with a semantic
                // error, so mutations can never overwrite this generation.
                if (state.semanticError() != null) {
                    LOGGER.error("[ralsalin] run.dat failed schema-{} semantic validation: {}. Keeping the parsed "
                            + "generation in memory as LOCKED and not rewriting it.",
                            RunState.SCHEMA_VERSION, state.semanticError());
                }
                if (result.fromBackup()) {
                    state.recoveredFromBackup = true;
                    LOGGER.warn("[ralsalin] run.dat was unreadable; loaded the .bak generation instead "
                            + "(state={}, runId={}, R={}). Reconciliation will classify any pending transaction "
                            + "before play resumes.", state.state, state.runId, state.recoveries);
                } else {
                    LOGGER.info("[ralsalin] Loaded run.dat (state={}, runId={}, R={}, contributors={}, roster={}).",
                            state.state, state.runId, state.recoveries, state.contributors.size(), state.roster.size());
                }
            }
            case CORRUPT -> {
                // Neither generation is readable: hold a placeholder LOCKED state until an operator resolves it.
                state = new RunState();
                state.runId = java.util.UUID.randomUUID();
                state.state = RunState.State.LOCKED;
                state.addAudit("LOCKED: run.dat and run.dat.bak both unreadable at load");
                LOGGER.error("[ralsalin] ***** run.dat is CORRUPT and no usable backup exists. Entering LOCKED "
                        + "state. Purchases/game-over resolution are refused and every non-observer player is held "
                        + "in spectator until an operator resolves this. *****", result.error());
            }
            default -> throw new IllegalStateException("unreachable");
        }

        return new RunStateManager(server, store, state);
    }

    /** @return the cached manager for {@code server}, or {@code null} when none has been loaded */
    @Nullable
    public static RunStateManager get(MinecraftServer server) {
        return INSTANCES.get(server);
    }

    /** Drop the cached manager for {@code server}. */
    public static void remove(MinecraftServer server) {
        // The next load() for this server reads run.dat again from disk.
        INSTANCES.remove(server);
    }

    /** @return the owning server */
    public MinecraftServer server() {
        return server;
    }

    /** @return the live in-memory run state */
    public RunState state() {
        return state;
    }

    /** @return the canonical {@code run.dat} path */
    public Path file() {
        return fileStore.file();
    }

    /** @return {@code true} when a previous failure fail-closed the manager — behave as {@code LOCKED} */
    public boolean isFailClosed() {
        return failClosed;
    }

    /**
     * @return {@code true} when either the fail-closed flag is set or the in-memory state is {@code LOCKED}.
     *         LOCKED-at-load leaves {@link #failClosed} false but the state is {@code LOCKED}, so this must
     *         consult both.
     */
    public boolean isLocked() {
        return failClosed || state.state == RunState.State.LOCKED;
    }

    /**
     * @return the effective run state for gate checks: {@code LOCKED} when the manager is fail-closed or the
     *         in-memory state is {@code LOCKED}, otherwise the authoritative in-memory state
     */
    public RunState.State effectiveState() {
        return failClosed ? RunState.State.LOCKED : state.state;
    }

    /**
     * Apply {@code change} to a clone of the current state, append {@code auditLine}, write the new
     * {@code run.dat} generation, and only on success replace the in-memory state.
     *
     * @param auditLine audit line to append
     * @param change    a change to the cloned {@link RunState}
     * @throws RunStatePersistException when fail-closed, when the change or validation fails, or when the write fails
     */
    public void mutate(String auditLine, Consumer<RunState> change) {
        if (failClosed) {
            throw new RunStatePersistException("ralsalin run state is FAIL-CLOSED; refusing mutation '"
                    + auditLine + "'", null);
        }
        applyAndWrite(auditLine, change);
    }

    /**
     * Unlock entry point: applies and persists {@code change} without the fail-closed check, then clears the
     * fail-closed flag once the write has succeeded.
     */
    public void mutateForUnlock(String auditLine, Consumer<RunState> change) {
        applyAndWrite(auditLine, change);
        // Reached only if applyAndWrite did not throw; a failed unlock leaves the manager
        // fail-closed.
        failClosed = false;
    }

    /**
     * Recovery entry point that bypasses the fail-closed check, but only when {@code expectedTxnId} matches the
     * current pending transaction and the current state validates for persistence.
     */
    public void mutateForPendingRecovery(String auditLine, UUID expectedTxnId, Consumer<RunState> change) {
        RunState.PendingTxn pending = state.pendingTxn;
        // A null expected id never matches, and neither does a state with no pending transaction.
        if (pending == null || expectedTxnId == null || !expectedTxnId.equals(pending.txnId)) {
            throw new RunStatePersistException("pending recovery intent does not match " + expectedTxnId, null);
        }
        try {
            // Checked before applyAndWrite so a stale or invalid intent is refused without setting
            // failClosed.
            state.validateForPersistence();
        } catch (RuntimeException ex) {
            throw new RunStatePersistException("pending recovery intent is invalid: " + ex.getMessage(), ex);
        }
        applyAndWrite(auditLine, change);
    }

    private void applyAndWrite(String auditLine, Consumer<RunState> change) {
        RunState copy;
        try {
            // A semantically invalid state is never used as the base for a new generation.
            if (state.semanticError() != null) {
                throw new IllegalStateException(state.semanticError());
            }
            state.validateForPersistence();
            CompoundTag snapshot = state.save();
            // The copy is rebuilt from the serialized snapshot, so change only touches the copy
            // and a throwing change leaves the live state as it was.
            copy = RunState.load(snapshot);
            // A snapshot that does not load back cleanly is refused before change runs.
            if (copy.semanticError() != null) {
                throw new IllegalStateException(copy.semanticError());
            }
            change.accept(copy);
            // Validated after change so an invalid edit never reaches disk. The audit line comes
            // last and is skipped when null or empty.
            copy.validateForPersistence();
            if (auditLine != null && !auditLine.isEmpty()) {
                copy.addAudit(auditLine);
            }
        } catch (Throwable ex) {
            // No generation has been written.
            failClosed = true;
            // Throwable is caught, so even an Error from change sets fail-closed before it is
            // rethrown wrapped.
            LOGGER.error("[ralsalin] Run-state mutation '{}' threw before the write; in-memory state is unchanged "
                    + "and the manager is now FAIL-CLOSED (treated as LOCKED).", auditLine, ex);
            throw new RunStatePersistException("ralsalin mutation failed: " + auditLine, ex);
        }

        try {
            // Saved again here so the written generation includes the audit line added above.
            fileStore.write(copy.save());
        } catch (Throwable ex) {
            // Persist failed: enter fail-closed. The in-memory state is left unchanged (no drift).
            failClosed = true;
            // If the write failed after the old primary was moved aside, a later load falls back
            // to .bak or finds the file absent. This instance stays fail-closed either way.
            LOGGER.error("[ralsalin] ***** Failed to persist run.dat at {} for mutation '{}'. The in-memory state "
                    + "is unchanged (no drift) and the manager is FAIL-CLOSED: every further mutation is refused, "
                    + "the allowance override falls back to LuckyTweaks' native value and all non-observer players "
                    + "are held in spectator. *****", fileStore.file(), auditLine, ex);
            throw new RunStatePersistException("Failed to persist ralsalin run.dat at " + fileStore.file(), ex);
        }
        // The new generation is durable: publish it as the authoritative in-memory state.
        this.state = copy;
    }

    /** Unchecked wrapper for a run-state mutation or persist failure. */
    public static final class RunStatePersistException extends RuntimeException {
        public RunStatePersistException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
