package dev.ralsalin.util;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Deterministic crash-injection points.
 *
 * <p>A crash point is selected either by the system property {@link #PROPERTY} (for example
 * {@code -Dralsalin.crashAt=AFTER_PENDING_WRITE}) or at runtime through {@link #arm(String)}. The
 * runtime arm target is consulted by {@link #armed()} before the system property.
 *
 * <p>When the armed phase is reached, {@link #maybeHalt} calls {@link Runtime#halt(int)}, so the
 * process dies without running shutdown hooks.
 */
public final class CrashPoints {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The system property that selects the crash point ({@code ralsalin.crashAt}). */
    public static final String PROPERTY = "ralsalin.crashAt";

    /** The known crash-point phase names, plus {@code "NONE"} for an un-armed engine. */
    public static final String[] PHASES = {
            "AFTER_PENDING_WRITE",
            "AFTER_ITEMS_REMOVED",
            "AFTER_PLAYER_SAVE",
            "AFTER_COMMIT_WRITE",
            "AFTER_END_WRITE",
            "AFTER_CONTINUE_WRITE",
            "AFTER_LT_SAVE",
            "AFTER_NEWCOMER_INTENT",
            "AFTER_RESTORE_APPLY",
            "AFTER_RESTORE_SAVE",
            "AFTER_RESTORE_CLEAR",
            "AFTER_RETRY_PREPARED",
            "AFTER_RETRY_RETIRED",
            "AFTER_RETRY_PROPERTIES",
            "AFTER_RETRY_RENAME",
            "NONE",
    };

    /**
     * A runtime arm target, set by {@link #arm(String)}. {@code volatile} so other threads read the
     * published value.
     */
    private static volatile String runtimeTarget = null;

    private CrashPoints() {}

    /**
     * Arm a crash point at runtime. {@code "NONE"} (any case), an empty string or {@code null}
     * disarms. Because {@link #maybeHalt} reads {@link #armed()} on every call, the new target takes
     * effect for every later check.
     */
    public static void arm(String phase) {
        // A disarm stores "NONE" rather than null, so after any call the system property is no
        // longer consulted and cannot re-arm the engine.
        runtimeTarget = (phase == null || phase.isEmpty() || "NONE".equalsIgnoreCase(phase))
                ? "NONE"
                : phase;
        LOGGER.warn("[ralsalin] Crash point armed at runtime: {}", runtimeTarget);
    }

    /**
     * The armed phase name, or {@code "NONE"} for a normal un-armed engine. The runtime arm target
     * (see {@link #arm(String)}) takes precedence over the {@link #PROPERTY} system property.
     */
    public static String armed() {
        // Reads the volatile field once so the null check and the returned value see the same
        // target.
        String target = runtimeTarget;
        if (target != null) return target;
        String value = System.getProperty(PROPERTY);
        // An empty property counts as un-armed, the same as an absent one.
        return (value == null || value.isEmpty()) ? "NONE" : value;
    }

    /**
     * Hard-halt the JVM if {@code phase} is the armed crash point; otherwise a no-op.
     *
     * <p>Flushes standard output/error first so the logged "CRASH POINT" marker is not lost, then
     * halts the JVM immediately without running shutdown hooks.
     */
    public static void maybeHalt(String phase) {
        // The match is exact and case-sensitive. armed() never returns null, so a null phase never
        // halts.
        if (!armed().equals(phase)) return;
        LOGGER.error("[ralsalin] CRASH POINT '{}' reached; hard-halting JVM (code 137).", phase);
        System.out.flush();
        System.err.flush();
        // halt skips finally blocks as well as shutdown hooks, so nothing after this point runs.
        // Keep the code in step with the logged message.
        Runtime.getRuntime().halt(137);
    }
}
