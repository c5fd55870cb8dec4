// Stand-in for LuckyTweaks' SharedLives: the team's shared lives as overworld saved data with a persisted used counter; each player death spends one, the last one is the team game over.
package com.lwi.luckytweaks;

import com.lwi.luckytweaks.net.SharedLivesNet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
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

    static {
        TranslatableContents.LANG.putIfAbsent("luckytweaks.msg.died", "%1$s died: %2$s left");
        TranslatableContents.LANG.putIfAbsent("luckytweaks.msg.lives_one", "1 shared life");
        TranslatableContents.LANG.putIfAbsent("luckytweaks.msg.lives_many", "%1$s shared lives");
    }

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
        if (used(server) >= maxLives(server)) teamGameOver(server, player);
        else if (handleNonFinalDeath(server, player)) event.setCanceled(true);
    }

    /** A death that leaves lives: the player is healed and sent to the overworld spawn instead of dying; true when that happened. */
    public static boolean handleNonFinalDeath(MinecraftServer server, ServerPlayer player) {
        ServerLevel overworld = server.m_129783_();
        player.m_21153_(player.m_21233_());
        player.m_8999_(overworld, overworld.spawnPos().m_123341_() + 0.5, overworld.spawnPos().m_123342_(), overworld.spawnPos().m_123343_() + 0.5, 0, 0);
        return true;
    }

    /** The last life is gone (spent by the dying player): every online player becomes a spectator. */
    public static void teamGameOver(MinecraftServer server, ServerPlayer dyingPlayer) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_143403_(GameType.SPECTATOR);
    }
}
