package dev.ralsalin.lives;

import dev.ralsalin.state.RunState;

import java.util.UUID;

/** The pure slice of managed-restart timing: eligibility, countdown
 * ownership, matching and ceiling seconds, testable without a server. */
public final class RestartCountdown {

    private static final long SECOND_NANOS = 1_000_000_000L;

    private UUID runId;
    private long deadline;

    /** Only an ENDED/RETIRED run may be torn down, and never a won or
     * locked one. */
    public static boolean eligible(RunState.State state, boolean locked, boolean won) {
        return !locked && !won
                && (state == RunState.State.ENDED || state == RunState.State.RETIRED);
    }

    public boolean start(UUID runId, RunState.State state, boolean locked, boolean won, long nowNanos) {
        // One run per instance. A second start is refused until cancel clears runId. A null runId
        // is refused because matches needs a bound id.
        if (this.runId != null || runId == null || !eligible(state, locked, won)) {
            return false;
        }
        this.runId = runId;
        // The deadline is fixed at start. Later ticks only read it.
        this.deadline = nowNanos + 15 * SECOND_NANOS;
        return true;
    }

    /** Whether the bound run is still the given one and still eligible. */
    public boolean matches(UUID runId, RunState.State state, boolean locked, boolean won) {
        return this.runId != null && this.runId.equals(runId) && eligible(state, locked, won);
    }

    public int secondsLeft(long nowNanos) {
        // Ceiling, so "15 seconds" lasts the whole first second.
        return (int) Math.max(0, (deadline - nowNanos + SECOND_NANOS - 1) / SECOND_NANOS);
    }

    public void cancel() {
        // The deadline is left as is. matches fails once runId is null.
        this.runId = null;
    }

}
