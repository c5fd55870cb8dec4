package dev.ralsalin;

import com.mojang.logging.LogUtils;

import dev.ralsalin.command.DragonTestSupport;
import dev.ralsalin.command.RalsaLinCommand;
import dev.ralsalin.command.TestSupport;
import dev.ralsalin.econ.Economy;
import dev.ralsalin.econ.PurchaseService;
import dev.ralsalin.lives.AllowanceHook;
import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.lives.RestartService;
import dev.ralsalin.lives.RetryService;
import dev.ralsalin.lives.RunLifecycle;
import dev.ralsalin.lives.VictoryDetector;
import dev.ralsalin.loot.ChestBonusConfig;
import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.quests.QuestPresentation;
import dev.ralsalin.quests.SharedQuestTeam;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Forge event hooks that drive the run-state manager and the per-second poll.
 *
 * <p>World start/stop load and release the per-server state; the detector
 * memory is cleared once the server has started.
 *
 * <p>The 1 Hz poll mirrors Lucky Tweaks' used counter into the run state,
 * reconciles the shared quest team and syncs every connected client.
 */
@Mod.EventBusSubscriber(modid = RalsaLinMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Counts END-phase server ticks. At 20 ticks per second, the poll below runs about once a
     * second.
     */
    private static int tickCounter = 0;
    // Detector memory: the last values observed by the poll.
    private static int lastRemaining = Integer.MIN_VALUE;
    private static int lastMax = Integer.MIN_VALUE;
    private static String lastState = "";

    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // Order matters. RetryService.beforeStateLoad must run before the load that takes its
        // result, and Economy and RetryService start only after the run state exists.
        RestartService.forget(server);
        RunStateManager.load(server, RetryService.beforeStateLoad(server));
        Economy.load(server);
        RetryService.onAboutToStart(server);
        AllowanceHook.resetLogFlags();
        // These caches are static, so they outlive a server in the same JVM. They are cleared here
        // so nothing carries over from the previous world.
        RalsaLinNet.resetCache();
        QuestPresentation.clear();
        SharedQuestTeam.clear();
        ChestBonusConfig.load();
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        RunLifecycle.startupReconcile(event.getServer());
        // Restarts the 20-tick count, so the first poll comes one second after start.
        resetDetector();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        MinecraftServer server = event.getServer();
        // Mirrors the start-up order. The archive step runs last, after the per-server state has
        // been released.
        RestartService.forget(server);
        RunStateManager.remove(server);
        Economy.remove(server);
        TestSupport.clear();
        QuestPresentation.clear();
        SharedQuestTeam.clear();
        ChestBonusConfig.reset();
        RetryService.archiveOnShutdown(server);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        RalsaLinCommand.register(event.getDispatcher(), event.getBuildContext());
        DragonTestSupport.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Any failure in this block is logged and the login continues. The repeated
            // enforcement in the server tick catches the player later.
            try {
                PurchaseService.onLoginHousekeeping(player);
                // Enforce the run lifecycle for the arriving player.
                RunLifecycle.enforceLifecycle(player);
                // Enroll the player on login rather than waiting for the poll.
                RunLifecycle.maybeEnrollOnLogin(player);
                // Flags the shared team so the next reconcile includes the newcomer.
                SharedQuestTeam.markDirty();
            } catch (RuntimeException e) {
                // A failure here must not crash the login; the per-second tick enforces later.
                LOGGER.error("[ralsalin] Login handling failed for {}; the run state is fail-closed and the player is left to the per-second enforcement tick.",
                        player.m_36316_().getName(), e);
            }
            // Sits outside the try, so the client still gets a sync when login handling failed.
            RalsaLinNet.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SharedQuestTeam.onLogout(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RunLifecycle.enforceLifecycle(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RunLifecycle.noteDimension(player, event.getTo());
        }
    }

    /**
     * Rules: observers are exempt, and the check applies only while locked, ENDED or RETIRED. A
     * locked run lets players that pass m_20310_(2) through, and a switch into endedGameMode() is
     * always allowed. Every other change is canceled and the player is told why.
     */
    @SubscribeEvent
    public static void onChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) {
            return;
        }
        RunState state = mgr.state();
        if (RunLifecycle.isObserver(state, player)) {
            // Observers may change game mode freely.
            return;
        }
        boolean enforced = mgr.isLocked()
                || state.state == RunState.State.ENDED
                || state.state == RunState.State.RETIRED;
        if (!enforced) {
            return;
        }
        // This exemption applies only to the lock. In ENDED or RETIRED without a lock, it is not
        // checked.
        if (mgr.isLocked() && player.m_20310_(2)) {
            return;
        }
        // The switch into the ended game mode itself is always allowed.
        if (event.getNewGameMode() == RunLifecycle.endedGameMode()) {
            return;
        }
        event.setCanceled(true);
        player.m_213846_(Component.m_237113_("[Lucky World] The run is "
                + mgr.effectiveState() + "; you cannot leave spectator until an operator "
                + "continues or unlocks it."));
    }

    // Runs last and also for canceled events; it only mirrors the counter, so it is idempotent.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Mirror Lucky Tweaks' used counter into the shadow at the death boundary.
        if (event.getEntity() == null || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        RunStateManager mgr = RunStateManager.get(server);
        // A locked manager is never mutated here. The per-second poll keeps the same guard.
        if (mgr == null || mgr.isLocked()) return;
        try {
            int live = LuckyTweaksBridge.usedCounter(server);
            if (mgr.state().ltShadow.used != live) {
                mgr.mutate("death boundary: shadow used " + mgr.state().ltShadow.used + " -> " + live,
                        s -> s.ltShadow.used = live);
            }
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] Could not persist the used shadow at the death boundary.", t);
        }
    }

    @SubscribeEvent
    public static void onEntityLeavesLevel(EntityLeaveLevelEvent event) {
        VictoryDetector.onEntityRemoved(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so each tick is counted once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer countdownServer = ServerLifecycleHooks.getCurrentServer();
        // Runs every tick, before the 1 Hz gate. Moving it below would slow the countdown to once
        // a second.
        if (countdownServer != null) RestartService.tick(countdownServer);

        // For example, the 20th END tick makes the counter 20, runs the poll and resets it to 0.
        if (++tickCounter < 20) return;
        tickCounter = 0;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) return;

        // While the run is locked, over, or has pending restores, re-enforce
        // the lifecycle for every online player each second.
        if (mgr.isLocked()
                || mgr.state().state == RunState.State.ENDED
                || mgr.state().state == RunState.State.RETIRED
                || !mgr.state().pendingRestore.isEmpty()) {
            // Players are re-enforced every second while this holds, so a missed login or respawn
            // hook is corrected within one second.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                RunLifecycle.enforceLifecycle(p);
            }
        }

        int remaining;
        int max;
        int used;
        // If any bridge read throws, it is logged and the rest of this poll is skipped: no mutate,
        // reconcile, refresh or sync for that second. The enforcement above has already run.
        try {
            remaining = LuckyTweaksBridge.remaining(server);
            max = LuckyTweaksBridge.max(server);
            used = LuckyTweaksBridge.usedCounter(server);
        } catch (Throwable t) {
            LOGGER.error("[ralsalin] Could not read the LuckyTweaks lives counters; skipping this poll.", t);
            return;
        }

        // Persist the shadow `used` total during the run whenever it changes.
        if (!mgr.isLocked() && mgr.state().ltShadow.used != used) {
            try {
                mgr.mutate("shadow used " + mgr.state().ltShadow.used + " -> " + used,
                        s -> s.ltShadow.used = used);
            } catch (RuntimeException e) {
                // A failed mutate is logged and the poll continues, so clients are still synced.
                LOGGER.error("[ralsalin] Could not persist the used shadow; the manager is fail-closed.", e);
            }
        }
        SharedQuestTeam.reconcile(server, false);
        QuestPresentation.refresh(server);

        String st = mgr.effectiveState().name();

        lastRemaining = remaining;
        lastMax = max;
        lastState = st;

        // 1 Hz push to all clients.
        RalsaLinNet.syncAll(server);
    }

    /**
     * Clears the tick count together with the remembered values.
     */
    private static void resetDetector() {
        tickCounter = 0;
        lastRemaining = Integer.MIN_VALUE;
        lastMax = Integer.MIN_VALUE;
        lastState = "";
    }
}
