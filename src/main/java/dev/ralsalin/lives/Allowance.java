package dev.ralsalin.lives;

import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.state.RunState;

/**
 * Pure allowance math: the single source of truth for the shared-lives
 * maximum that overrides LuckyTweaks' native value (see {@link AllowanceHook}).
 *
 * <p>Formula:
 * <pre>
 *   max = initial + per_contributor*(contributors - 1)   // contributor part
 *       + bonusLives
 *       + recoveries
 *       + adminGrants
 * </pre>
 * The result is clamped to {@code [0, CLAMP]}.
 */
public final class Allowance {

    /** Upper bound for any computed allowance. */
    public static final int CLAMP = 536_870_911;

    private Allowance() {
    }

    /** The full max, config-driven. This is what the mixin returns. */
    public static int maxLives(RunState state) {
        return maxLives(state,
                RalsaLinConfig.INITIAL_LIVES.get(),
                RalsaLinConfig.LIVES_PER_CONTRIBUTOR.get());
    }

    /** The full max from explicit inputs. */
    public static int maxLives(RunState state, int initial, int perContributor) {
        // Summed in a long so the four int terms cannot overflow before the clamp. Example:
        // initial 3, per-contributor 2 and 4 contributors give 9; then bonus 1, recoveries 0 and
        // grants 2 give 12.
        long total = contributorPart(state.contributors.size(), initial, perContributor);
        total += state.bonusLives;
        total += state.recoveries;
        total += state.adminGrants;
        // Negative counters can pull the total below zero, so it is floored at 0 before the clamp.
        if (total < 0) return 0;
        return (int) Math.min(total, CLAMP);
    }

    /** The contributor-driven part alone (initial + per-contributor scaling). */
    public static int contributorPart(RunState state) {
        return contributorPart(state.contributors.size(),
                RalsaLinConfig.INITIAL_LIVES.get(),
                RalsaLinConfig.LIVES_PER_CONTRIBUTOR.get());
    }

    /**
     * {@code initial + per_contributor*(n-1)}; never negative, clamped to
     * {@link #CLAMP}. No contributors means zero. One contributor always
     * means exactly {@code initial}; {@code perContributor} only scales what
     * the second and later contributors add.
     */
    public static int contributorPart(int contributors, int initial, int perContributor) {
        if (contributors <= 0) return 0;
        // Example: initial 5, perContributor 1 and 3 contributors give 5 + 1*2 = 7. The long math
        // keeps a large perContributor from wrapping.
        long v = (long) initial + (long) perContributor * (long) (contributors - 1);
        // A negative initial or perContributor can make v negative, so it is floored at 0.
        return (int) Math.max(0L, Math.min(v, CLAMP));
    }

    /**
     * Whether we should override LuckyTweaks' native max. We step aside
     * on a locked run state, or before there is any contributor to scale
     * the allowance by.
     */
    public static boolean shouldOverride(RunState state) {
        // Both conditions must hold. Either one failing sends the hook down its pass-through path.
        return state.state != RunState.State.LOCKED && !state.contributors.isEmpty();
    }
}
