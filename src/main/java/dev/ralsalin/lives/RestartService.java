/*
 * Runs a managed restart as a staged countdown. start checks that the backend is managed, that no
 * countdown is pending and that the run is eligible, then preflights the marker directory and
 * stores a Pending entry for the server. tick must then be called repeatedly: it announces each
 * new whole second, and cancels if the run changes. At zero it removes the entry, repeats the
 * checks, retires the run through RetryService, confirms the durable journal, publishes the reboot
 * marker and stops the server. cancel and forget clear the entry.
 */
package dev.ralsalin.lives;

import com.mojang.logging.LogUtils;

import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Managed restart on a dedicated server configured with the
 * {@code pebblehost} restart backend. After a fifteen-second countdown the
 * finished run is retired, a host reboot marker is published, and the
 * server halts so the host brings it back up.
 */
public final class RestartService {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * lastSeconds is the last count announced. Records are immutable, so tick replaces the whole
     * entry when the count changes.
     */
    private record Pending(RestartCountdown countdown, Path directory,
                           int lastSeconds) {}

    /**
     * Holds at most one countdown per server instance. An entry's presence is what blocks a second
     * start and what makes tick do any work.
     */
    private static final Map<MinecraftServer, Pending> PENDING = new HashMap<>();

    private RestartService() {
    }

    private static boolean managed(MinecraftServer server) {
        // The literal is compared on the left, so a null backend setting gives false instead of
        // throwing.
        return server.m_6982_()
                && "pebblehost".equals(RalsaLinConfig.RESTART_BACKEND.get());
    }

    /** Start the fifteen-second player-visible countdown. */
    public static String start(MinecraftServer server) {
        if (!managed(server)) {
            return "Restart unavailable: the host must configure restart.backend=pebblehost after verifying managed reboot support. No shutdown was scheduled.";
        }
        if (PENDING.containsKey(server)) {
            return "A restart countdown is already running. Use /ralsalin restart cancel to cancel it.";
        }

        RunStateManager manager = RunStateManager.get(server);
        // This is an early eligibility check. countdown.start repeats it and also refuses a null
        // runId, which is reported as "the run changed".
        if (manager == null || !RestartCountdown.eligible(manager.state().state,
                manager.isLocked(), manager.state().won)) {
            return "Restart refused: the run must be over, not won or locked.";
        }
        try {
            // The normalized path is captured once and reused at expiry, so the marker is
            // published in the same directory that preflight tested.
            Path directory = server.m_6237_().toPath().toAbsolutePath().normalize();
            // Prove that the marker can be written before the
            // fifteen-second countdown begins.
            RestartMarker.preflight(directory);
            String fail = RetryService.managedRestartProblem(server);
            if (fail != null) {
                return "Restart refused: " + fail;
            }
            RestartCountdown countdown = new RestartCountdown();
            if (!countdown.start(manager.state().runId, manager.state().state,
                    manager.isLocked(), manager.state().won, System.nanoTime())) {
                return "Restart refused: the run changed.";
            }
            // Starting at 15 avoids a duplicate announcement. Right after start, secondsLeft
            // rounds up to 15, so the first tick announcement comes at 14.
            PENDING.put(server, new Pending(countdown, directory, 15));
            notice(server, "New Lucky World in 15 seconds! The current world will be archived. A fresh seed resets inventories, quests and lives. Reconnect after the server restarts. An operator can /ralsalin restart cancel.");
            return "Restart countdown started.";
        } catch (Exception e) {
            LOGGER.error("[ralsalin] Restart preflight failed; no retry or shutdown scheduled.", e);
            return "Restart unavailable: cannot safely write the host reboot marker. Check the server console; nothing was scheduled.";
        }
    }

    /** Cancel a running countdown. */
    public static String cancel(MinecraftServer server) {
        // The entry is removed first, so a cancel issued from tick also stops all later ticks.
        Pending pending = PENDING.remove(server);
        if (pending == null) {
            return "No restart countdown is running.";
        }
        pending.countdown().cancel();
        notice(server, "Restart canceled. The current run has been kept.");
        return "Restart canceled before preparation.";
    }

    private static void notice(MinecraftServer server, String message) {
        server.m_6846_().m_240416_(Component.m_237113_("[Lucky World] " + message), false);
    }

    /** Drop the per-server countdown (the map is static, keyed by server
     * identity). */
    public static void forget(MinecraftServer server) {
        PENDING.remove(server);
    }

    /** Advance the fifteen-second countdown. */
    public static void tick(MinecraftServer server) {
        Pending pending = PENDING.get(server);
        if (pending == null) return;
        RunStateManager manager = RunStateManager.get(server);
        // A missing manager, a backend that is no longer managed, or a changed run id, state, lock
        // or won flag cancels the countdown. It also notifies players.
        if (!managed(server) || manager == null || !pending.countdown().matches(
                manager.state().runId, manager.state().state,
                manager.isLocked(), manager.state().won)) {
            cancel(server);
            return;
        }
        int seconds = pending.countdown().secondsLeft(System.nanoTime());
        if (seconds > 0) {
            // tick may run many times a second. Players only get a message when the rounded-up
            // count drops.
            if (seconds != pending.lastSeconds()) {
                PENDING.put(server, new Pending(pending.countdown(),
                        pending.directory(), seconds));
                notice(server, "Fresh run restart in " + seconds
                        + (seconds == 1 ? " second..." : " seconds..."));
            }
            return;
        }

        // The entry is removed before the risky steps. A failure then does not retry on every
        // tick, and an operator must start a new countdown.
        PENDING.remove(server);
        try {
            // Re-check before retirement; a change during the countdown
            // must stop the restart.
            RestartMarker.preflight(pending.directory());
            String fail = RetryService.managedRestartProblem(server);
            if (fail != null) throw new IllegalStateException(fail);

            RetryJournal.Entry entry = RetryService.requestRetry(server, true);
            // A locked save must not publish the reboot marker.
            if (entry == null || manager.isLocked()
                    || entry.phase() != RetryJournal.Phase.RETIRED
                    || manager.state().state != RunState.State.RETIRED) {
                throw new IllegalStateException("Retry did not reach a durable RETIRED phase");
            }
            // The on-disk journal must tie the current run id to the entry's newRunId before
            // anything signals the host to reboot.
            if (!RetryJournal.isDurablyRetired(pending.directory(),
                    manager.state().runId, entry.newRunId)) {
                throw new IllegalStateException("The durable retry journal does not match this retired run; no reboot marker published");
            }
            // The marker is published only after every check has passed, immediately before the
            // server is stopped.
            RestartMarker.publish(pending.directory());
            notice(server, "Restarting now. Your previous world is archived during shutdown; reconnect shortly for the new seed.");
            server.m_7570_(false);
        } catch (Exception e) {
            // When a restart fails, the server stays up and no countdown remains pending.
            LOGGER.error("[ralsalin] Managed restart failed; server left online. Inspect retry status before manually restarting.", e);
            notice(server, "Automatic restart failed; the server stays online. An operator must check /ralsalin retry status and the console, then restart from the host. Any prepared world archive is preserved.");
        }
    }
}
