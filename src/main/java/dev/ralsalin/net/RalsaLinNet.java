/*
 * Owns the mod's single network channel: it registers six message types, offers client-side
 * helpers that send requests to the server, and builds the per-player run state packets the server
 * pushes back. Each state packet combines the run state from RunStateManager, life counts read
 * through LuckyTweaksBridge, config values and the player's roster, contributor and bonus status.
 * Each one is stamped with a rising sequence number. Every sync sends that packet together with a
 * team HUD snapshot.
 */
package dev.ralsalin.net;

import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.lives.TeamHudService;
import dev.ralsalin.quests.QuestPresentation;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RalsaLinNet {
    /**
     * Client and server must both report exactly this string, since both accept checks use equals.
     */
    private static final String PROTOCOL = "5";
    /**
     * Sequence source for state packets; the first build gets 1 because incrementAndGet is used.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * Last life counts read without error, shared across builds; -1 until the first good read and
     * again after resetCache. volatile makes a write by one thread visible to the next build.
     */
    private static volatile int lastGoodRemaining = -1;
    private static volatile int lastGoodMax = -1;

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ralsalin", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private RalsaLinNet() {}

    public static void register() {
        // Message ids are handed out in call order, 0 to 5, so both sides must register the same
        // types in the same order; inserting a type in the middle renumbers every type after it.
        int id = 0;
        CHANNEL.registerMessage(id++, RunStateSyncPacket.class,
            RunStateSyncPacket::encode, RunStateSyncPacket::decode, RunStateSyncPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PayLinePacket.class,
            PayLinePacket::encode, PayLinePacket::decode, PayLinePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, RerollPacket.class,
            RerollPacket::encode, RerollPacket::decode, RerollPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ClaimBonusPacket.class,
            ClaimBonusPacket::encode, ClaimBonusPacket::decode, ClaimBonusPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++, ClientActionPacket.class,
            ClientActionPacket::encode, ClientActionPacket::decode, ClientActionPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TeamHudPacket.class,
            TeamHudPacket::encode, TeamHudPacket::decode, TeamHudPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Client side only: sendToServer uses the client's connection.
     */
    public static void sendPayLine(UUID runId, UUID offerId, int lineIdx, String itemId,
                                   int requestedAmount, int expectedDeposited,
                                   int expectedRecoveries, int requestId) {
        CHANNEL.sendToServer(new PayLinePacket(runId, offerId, lineIdx, itemId,
            requestedAmount, expectedDeposited, expectedRecoveries, requestId));
    }
    public static void sendReroll(UUID runId, UUID offerId) {
        CHANNEL.sendToServer(new RerollPacket(runId, offerId));
    }
    public static void sendClaimBonus(UUID runId) { CHANNEL.sendToServer(new ClaimBonusPacket(runId)); }

    private static RunStateSyncPacket build(MinecraftServer server,
            RunStateManager mgr, ServerPlayer forPlayer, int acknowledgedRequestId,
            boolean acknowledgedSuccess) {
        RunState st = mgr.state();
        int remaining;
        int max;
        String note;
        try {
            remaining = LuckyTweaksBridge.remaining(server);
            max = LuckyTweaksBridge.max(server);
            lastGoodRemaining = remaining;
            lastGoodMax = max;
            note = "";
        } catch (Throwable t) {
            // Fall back to the last values that were read successfully
            remaining = lastGoodRemaining;
            max = lastGoodMax;
            // The note tells the client these counts may be stale; if a read fails before any good
            // read, both counts are -1.
            note = "syncing";
        }
        boolean yourRoster = forPlayer != null && st.roster.contains(forPlayer.m_20148_());
        boolean contributor = forPlayer != null && st.contributors.contains(forPlayer.m_20148_());
        // In team mode the owner is the literal "team"; otherwise it is the player's UUID string,
        // or empty when there is no player.
        String bonusClaimOwner = RalsaLinConfig.teamBonus() ? "team"
            : (forPlayer != null ? forPlayer.m_20148_().toString() : "");
        // Each call consumes a sequence number, so a player receives increasing numbers across
        // syncs.
        return RunStateSyncPacket.build(st, new RunStateSyncPacket.SyncContext(
            remaining, max, mgr.isLocked(), yourRoster, contributor,
            RalsaLinConfig.LIVES_PER_CONTRIBUTOR.get(),
            RalsaLinConfig.BONUS_ENABLED.get(),
            QuestPresentation.bonusPrerequisiteMet(forPlayer),
            bonusClaimOwner,
            SEQ.incrementAndGet(), acknowledgedRequestId, acknowledgedSuccess, note));
    }

    public static void syncTo(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // Nothing is sent when the server or its run manager is missing.
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) {
            return;
        }
        // A plain sync acknowledges no request, which it shows with id 0 and false.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), build(server, mgr, player, 0, false));
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            TeamHudService.snapshot(server, mgr.state()));
    }

    public static void syncTo(ServerPlayer player, int acknowledgedRequestId,
            boolean acknowledgedSuccess) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        RunStateManager mgr =
            RunStateManager.get(server);
        if (mgr == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), build(
            server, mgr, player, acknowledgedRequestId, acknowledgedSuccess));
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            TeamHudService.snapshot(server, mgr.state()));
    }

    public static void syncAll(MinecraftServer server) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null) {
            return;
        }
        // Built once per player because roster, contributor and bonus fields differ per player. Each
        // build also takes a new sequence number.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), build(server, mgr, p, 0, false));
        }
        // The HUD snapshot is the same for every player, so it is built once and broadcast, and
        // skipped when nobody is online.
        if (!server.m_6846_().m_11314_().isEmpty()) {
            CHANNEL.send(PacketDistributor.ALL.noArg(),
                TeamHudService.snapshot(server, mgr.state()));
        }
    }

    /**
     * Forgets the cached life counts, so a later failed read reports -1 instead of values from
     * before the reset.
     */
    public static void resetCache() {
        lastGoodRemaining = -1;
        lastGoodMax = -1;
    }
}
