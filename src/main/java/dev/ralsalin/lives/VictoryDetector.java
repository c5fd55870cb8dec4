package dev.ralsalin.lives;

import com.mojang.logging.LogUtils;

import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.slf4j.Logger;

/**
 * Detects run victory server-side when the End fight's Ender Dragon is killed.
 * Victory is a state-flag flip on the run; {@code /ralsalin retry confirm}
 * remains the operator-controlled way to start over.
 *
 * <p>A persisted {@link RunState#won} flag gates the reward, so a second
 * dragon kill never rewards one run twice.</p>
 */
public final class VictoryDetector {

    private static final Logger LOGGER = LogUtils.getLogger();

    private VictoryDetector() {}

    /**
     * Called for a removed entity. Returns true iff a killed Ender Dragon newly
     * marked the run won.
     */
    public static boolean onEntityRemoved(Entity entity) {
        if (!(entity instanceof EnderDragon dragon)) return false;
        // Only a KILLED removal counts; any other removal reason is ignored.
        if (dragon.m_146911_() != Entity.RemovalReason.KILLED) return false;
        Level level = dragon.m_9236_();
        // A dragon in any other dimension is logged and never wins the run.
        if (level.m_46472_() != Level.f_46430_) {
            LOGGER.info("[ralsalin] An Ender Dragon died in {} — not the End finale, "
                    + "victory unchanged.", level.m_46472_().m_135782_());
            return false;
        }
        if (!(level instanceof ServerLevel endLevel)) return false;
        EndDragonFight fight = endLevel.m_8586_();
        if (fight == null) {
            LOGGER.info("[ralsalin] An Ender Dragon died in the End but the level has no "
                    + "dragon fight; victory unchanged.");
            return false;
        }
        UUID fightDragon = fight.m_288211_();
        // Only the dragon recorded by the End fight counts.
        if (fightDragon == null || !fightDragon.equals(dragon.m_20148_())) {
            LOGGER.info("[ralsalin] An Ender Dragon ({}) died in the End but the fight's "
                    + "dragon is {}; this was a summoned/addon dragon, victory unchanged.",
                    dragon.m_20148_(), fightDragon);
            return false;
        }

        MinecraftServer server = endLevel.m_7654_();
        RunStateManager mgr = RunStateManager.get(server);
        // Locked or non-ACTIVE runs are never marked won.
        if (mgr == null || mgr.isLocked()) return false;
        if (mgr.state().state != RunState.State.ACTIVE) return false;
        // The persisted won flag makes a second kill in the same run a no-op.
        if (mgr.state().won) {
            LOGGER.info("[ralsalin] The dragon fell again, but this run is already marked won; "
                    + "no second reward.");
            return false;
        }

        // Taken once, outside the lambda, so wonAt holds one fixed value in epoch milliseconds.
        long at = System.currentTimeMillis();
        try {
            mgr.mutate("VICTORY: the End dragon (" + dragon.m_20148_() + ") was killed", s -> {
                s.won = true;
                s.wonAt = at;
            });
        } catch (RuntimeException fatal) {
            LOGGER.error("[ralsalin] The dragon died but the victory could not be persisted; "
                    + "the run state is fail-closed. Nothing is lost: the kill is "
                    + "re-detectable only by a fresh fight, so an operator should resolve "
                    + "the lock and mark the win manually.", fatal);
            // On failure there is no announcement and no sync.
            return false;
        }

        LOGGER.info("[ralsalin] ***** VICTORY: the Ender Dragon is dead. "
                + "Run marked won (state stays {}). *****", mgr.state().state);
        RunLifecycle.announce(server, "VICTORY! The Ender Dragon is dead. "
                + "The run is complete — keep playing, or ask an operator for "
                + "/ralsalin retry confirm to start a fresh world.");
        LuckyTweaksBridge.broadcast(server);
        RalsaLinNet.syncAll(server);
        return true;
    }

    /** Current win marker for diagnostics. */
    public static String describe(RunState s) {
        // wonAt is epoch milliseconds, e.g. 0 prints "WON at 1970-01-01T00:00:00Z".
        return s.won ? "WON at " + Instant.ofEpochMilli(s.wonAt) : "not won";
    }
}
