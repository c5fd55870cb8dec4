/*
 * Keeps the team HUD's per-player death tally and remembered names in run state, and builds the
 * HUD packet from that state. captureDeathRun gives the id of the active run a death counts
 * toward; recordDeath then writes the death through RunStateManager.mutate and
 * DeathAttribution.record. The stored lastVanillaDeaths is compared with the vanilla death
 * statistic so the same death is not recorded twice. On login, rememberName reconciles a changed
 * name or a stored count that runs ahead of the vanilla one, and snapshot turns the roster into
 * sorted HUD rows without changing state.
 */
package dev.ralsalin.lives;

import com.mojang.logging.LogUtils;

import dev.ralsalin.net.TeamHudPacket;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ralsalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamHudService {
    private TeamHudService() {}

    /**
     * Returns the id of the active run a death of this player counts toward, or
     * null when it does not count (locked, spectator, creative, not on the
     * roster, or an observer).
     */
    public static UUID captureDeathRun(ServerPlayer player) {
        RunStateManager manager = RunStateManager.get(player.f_8924_);
        if (manager == null || manager.isLocked()
                || player.m_5833_() || player.m_7500_()) return null;
        // A death counts only when the run is ACTIVE and the player is on the roster but not among
        // the observers; in every other case the method returns null.
        RunState state = manager.state();
        return state.state == RunState.State.ACTIVE
                && state.roster.contains(player.m_20148_())
                && !state.observers.contains(player.m_20148_()) ? state.runId : null;
    }

    public static void recordDeath(
            ServerPlayer player,
            UUID capturedRun,
            DamageSource source
    ) {
        RunStateManager manager = RunStateManager.get(player.f_8924_);
        if (manager == null || manager.isLocked()) return;
        // The vanilla death statistic serves as a high-water mark: if it reads 3 and the stored
        // lastVanillaDeaths is also 3, the method returns without writing, so a repeated call for
        // the same death adds nothing.
        int deaths = player.m_8951_().m_13015_(
                Stats.f_12988_.m_12902_(Stats.f_12935_));
        RunState.DeathRecord previous =
                manager.state().playerDeaths.get(player.m_20148_());
        if (previous != null && deaths <= previous.lastVanillaDeaths) return;
        // The death message is rendered before mutate, so the lambda only stores values already
        // computed.
        String message = source.m_6157_(player).getString();
        // A failed write is logged and swallowed, so the caller's death handling goes on without
        // the attribution.
        try {
            manager.mutate(
                    "confirmed player death: " + player.m_36316_().getName(),
                    state -> DeathAttribution.record(
                            state,
                            capturedRun,
                            player.m_20148_(),
                            player.m_36316_().getName(),
                            deaths,
                            message));
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error(
                    "[ralsalin] Could not persist team death attribution", exception);
        }
    }

    /**
     * LOWEST priority runs this after handlers with a higher priority have seen the login.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rememberName(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RunStateManager manager = RunStateManager.get(player.f_8924_);
        if (manager == null || manager.isLocked()
                || !manager.state().roster.contains(player.m_20148_())) return;
        RunState.DeathRecord old = manager.state().playerDeaths.get(player.m_20148_());
        String name = player.m_36316_().getName();
        int vanillaDeaths = player.m_8951_().m_13015_(
                Stats.f_12988_.m_12902_(Stats.f_12935_));
        // Nothing to reconcile when the name is unchanged and the stored death
        // count is not ahead of the vanilla one.
        if (old != null && name.equals(old.name) && old.lastVanillaDeaths <= vanillaDeaths) return;
        try {
            manager.mutate(null, state -> DeathAttribution
                    .reconcileLogin(state, player.m_20148_(), name, vanillaDeaths));
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("[ralsalin] Could not save HUD player name", exception);
        }
    }

    public static TeamHudPacket snapshot(MinecraftServer server, RunState state) {
        List<TeamHudPacket.Row> rows = new ArrayList<>();
        for (UUID id : state.roster) {
            RunState.DeathRecord record = state.playerDeaths.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // The name comes from the online profile, then from the stored record unless it is
            // blank, and otherwise from the first 8 characters of the UUID; for example
            // "123e4567-e89b-..." shows as "123e4567".
            String name = player != null ? player.m_36316_().getName() : (record != null
                    && !record.name.isBlank() ? record.name : id.toString().substring(0, 8));
            rows.add(new TeamHudPacket.Row(
                    id, name, player != null, player != null && player.m_5833_(),
                    player == null ? -1F : player.m_21223_(),
                    player == null ? -1F : player.m_21233_(),
                    player == null ? 0F : player.m_6103_(),
                    record == null ? 0 : record.deaths));
        }
        // Reversing the Boolean order puts online rows before offline ones. Within each group the
        // most deaths come first, and ties are broken by name, ignoring case.
        rows.sort(Comparator.comparing(TeamHudPacket.Row::online).reversed()
                .thenComparing(TeamHudPacket.Row::deaths, Comparator.reverseOrder())
                .thenComparing(TeamHudPacket.Row::name, String.CASE_INSENSITIVE_ORDER));
        // total carries the full roster size, but only the first 100 sorted rows are sent; with
        // 130 members the packet holds total 130 and 100 rows.
        int total = rows.size();
        return new TeamHudPacket(
                state.runId, total, state.deathHistoryPartial, state.lastDeathMessage,
                rows.subList(0, Math.min(total, 100)));
    }
}
