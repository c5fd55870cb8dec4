package dev.ralsalin.lives;

import dev.ralsalin.state.RunState;

import java.util.Objects;
import java.util.UUID;

/**
 * Pure death attribution bookkeeping.
 *
 * <p>We keep our own per-player tally but reconcile it against the player's
 * cumulative vanilla death stat, so several observations of the same death
 * still count it once.
 */
public final class DeathAttribution {

    private DeathAttribution() {
    }

    /**
     * Reconcile one player's vanilla-death baseline at login.
     *
     * <p>A baseline above the current stat is clamped down to it, so later
     * real deaths still advance past the baseline and count.
     */
    public static void reconcileLogin(RunState state, UUID id, String name, int currentVanillaDeaths) {
        RunState.DeathRecord rec = state.playerDeaths.computeIfAbsent(
                id, ignored -> new RunState.DeathRecord());
        rec.name = name;
        // The baseline is only ever lowered here. Example: stored 7 and a stat of 2 give a
        // baseline of 2, so the next death at 3 counts. A stat above the baseline is left for
        // record().
        if (rec.lastVanillaDeaths > currentVanillaDeaths) {
            rec.lastVanillaDeaths = currentVanillaDeaths;
        }
    }

    /**
     * Record one death if {@code vanillaDeaths} (the player's cumulative
     * vanilla death stat) advanced past the stored baseline. Only deaths in
     * the captured, active or ended run by a rostered non-observer count.
     * Returns whether anything was recorded.
     */
    public static boolean record(RunState state, UUID capturedRun, UUID player, String name,
                                 int vanillaDeaths, String deathMessageJson) {
        // Checks run before computeIfAbsent, so a rejected death creates no record.
        if (!Objects.equals(capturedRun, state.runId)
                || (state.state != RunState.State.ACTIVE && state.state != RunState.State.ENDED)
                || !state.roster.contains(player)
                || state.observers.contains(player)) {
            return false;
        }
        RunState.DeathRecord rec = state.playerDeaths.computeIfAbsent(
                player, id -> new RunState.DeathRecord());
        // This is the dedupe. Seeing the same stat value again, or a lower one, records nothing.
        if (vanillaDeaths <= rec.lastVanillaDeaths) {
            return false;
        }
        rec.name = name;
        // Saturates at Integer.MAX_VALUE instead of wrapping.
        rec.deaths = (int) Math.min(Integer.MAX_VALUE, (long) rec.deaths + 1L);
        // A jump of several still adds one death. Example: baseline 4 and stat 7 add 1 and move
        // the baseline to 7.
        rec.lastVanillaDeaths = vanillaDeaths;
        // Stored death message is capped at 256 characters.
        state.lastDeathMessage = deathMessageJson == null
                ? ""
                : deathMessageJson.substring(0, Math.min(256, deathMessageJson.length()));
        return true;
    }
}
