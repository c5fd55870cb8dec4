package dev.ralsalin.lives;

import com.mojang.logging.LogUtils;

import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Glue between the {@code maxLives} mixin and {@link Allowance}. The mixin
 * stays minimal; the decision logic lives here.
 *
 * <p>The first override and the first pass-through are each logged once;
 * later calls stay quiet.
 */
public final class AllowanceHook {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Volatile so a flag set on one thread is seen on others. The check-then-set is not atomic, so
     * a race may log twice.
     */
    private static volatile boolean loggedFirstOverride = false;
    private static volatile boolean loggedFirstPassThrough = false;

    private AllowanceHook() {
    }

    /**
     * Leaving cir untouched keeps LuckyTweaks' native value. Only the setReturnValue call below
     * replaces it.
     */
    public static void apply(MinecraftServer server, CallbackInfoReturnable<Integer> cir) {
        try {
            RunStateManager mgr = RunStateManager.get(server);
            if (mgr == null || mgr.isFailClosed()) {
                // No run state loaded or a fail-closed manager: let
                // LuckyTweaks' native max stand.
                notePassThrough("no run state loaded or manager is fail-closed");
                return;
            }
            RunState state = mgr.state();
            if (!Allowance.shouldOverride(state)) {
                // shouldOverride is false only when the state is locked or there are no
                // contributors, so this picks the matching reason.
                notePassThrough(state.state == RunState.State.LOCKED
                        ? "run state is LOCKED"
                        : "no contributors yet");
                return;
            }
            // Computed from the current state on every call, so changes to the counters apply at
            // once.
            int computed = Allowance.maxLives(state);
            if (!loggedFirstOverride) {
                loggedFirstOverride = true;
                LOGGER.info("[ralsalin] Allowance override active: maxLives={} ({} from {} contributors + bonus {} + recoveries {} + grants {}).",
                        computed,
                        Allowance.contributorPart(state),
                        state.contributors.size(),
                        state.bonusLives,
                        state.recoveries,
                        state.adminGrants);
            }
            cir.setReturnValue(computed);
        } catch (Throwable t) {
            // Never let our override break LuckyTweaks' accounting; fall back to native.
            LOGGER.error("[ralsalin] Allowance override threw; falling back to the native value.", t);
        }
    }

    private static void notePassThrough(String reason) {
        if (!loggedFirstPassThrough) {
            loggedFirstPassThrough = true;
            LOGGER.info("[ralsalin] maxLives override passing through to LuckyTweaks' native value ({}).", reason);
        }
    }

    /** Resets the one-shot log flags. */
    public static void resetLogFlags() {
        loggedFirstOverride = false;
        loggedFirstPassThrough = false;
    }
}
