// Stand-in for LuckyTweaks' SharedLives: the team's shared lives as overworld saved data with a persisted used counter; each player death spends one.
package com.lwi.luckytweaks;

import com.lwi.luckytweaks.net.SharedLivesNet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SharedLives extends SavedData {
    public static final String NAME = "luckytweaks_shared_lives";
    /** LuckyTweaks' configured number of shared lives. */
    public static int configuredLives = 10;

    private int used;

    public static SharedLives get(MinecraftServer server) {
        return server.m_129783_().m_8895_().computeIfAbsent(SharedLives::load, SharedLives::new, NAME);
    }

    private static SharedLives load(CompoundTag tag) {
        SharedLives lives = new SharedLives();
        lives.used = tag.m_128451_("used");
        return lives;
    }

    /** save */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("used", used);
        return tag;
    }

    public static int maxLives(MinecraftServer server) {
        return configuredLives;
    }

    public static void setUsed(MinecraftServer server, int used) {
        SharedLives lives = get(server);
        lives.used = used;
    }

    public static int used(MinecraftServer server) {
        return get(server).used;
    }

    /** LuckyTweaks' own death listener (the host registers this class on the FORGE bus): a real player's death spends a life. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer) return;
        MinecraftServer server = player.m_20194_();
        setUsed(server, used(server) + 1);
        SharedLivesNet.broadcast(server);
        if (used(server) >= maxLives(server)) teamGameOver(server);
    }

    /** The last life is gone: every online player becomes a spectator. */
    public static void teamGameOver(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_143403_(GameType.SPECTATOR);
    }
}
