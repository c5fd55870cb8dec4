// Stand-in for Minecraft's ServerPlayer: a player on the server with game mode, stats, advancements, connection and received chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    /** Every chat / action-bar line this player received, in order. */
    public final List<String> receivedMessages = new ArrayList<>();
    private final ServerStatsCounter stats;
    private final PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        Path world = server.m_129843_(LevelResource.f_78182_);
        stats = new ServerStatsCounter(world.resolve("stats").resolve(uuid + ".json"));
        advancements = new PlayerAdvancements(world.resolve("advancements").resolve(uuid + ".json"), this);
        m_6034_(level.spawnPos().m_123341_() + 0.5, level.spawnPos().m_123342_(), level.spawnPos().m_123343_() + 0.5);
    }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    /** Operator level from the server's player list. */
    @Override
    public boolean m_20310_(int level) { return f_8924_.m_6846_().opLevel(m_36316_()) >= level; }

    public void m_213846_(Component message) { receive("chat", message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { receive(actionBar ? "actionbar" : "chat", message); }

    private void receive(String kind, Component message) {
        // Records and prints the text, unlike Minecraft, which sends it to the client in a packet.
        receivedMessages.add(message.getString());
        System.out.println("[" + kind + " to " + m_36316_().getName() + "] " + message.getString());
    }

    /** Changes the game mode unless it is already that mode or a PlayerChangeGameModeEvent listener cancels. */
    public boolean m_143403_(GameType type) {
        if (f_8941_.m_9290_() == type) return false;
        if (MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, type))) return false;
        // Only stores the mode; Minecraft also updates the player's abilities and tells the
        // client.
        f_8941_.set(type);
        return true;
    }

    public ServerStatsCounter m_8951_() { return stats; }

    public PlayerAdvancements m_8960_() { return advancements; }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(null, f_8924_, this, f_8924_.m_6846_().opLevel(m_36316_()), m_36316_().getName());
    }

    /** Moves the player, into another dimension when the level differs (firing PlayerChangedDimensionEvent). */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
        if (target == level) return;
        level.removeEntity(this);
        level = target;
        target.m_8834_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, target.m_46472_()));
    }

    /** Death: a canceled LivingDeathEvent keeps the player; otherwise the death message, drops and the deaths stat. */
    @Override
    public void m_6667_(DamageSource source) {
        if (isRemoved() || dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this))) return;
        dead = true;
        // Broadcasts the message and drops loot whatever the showDeathMessages and keepInventory
        // game rules say, which Minecraft checks.
        f_8924_.m_6846_().m_240416_(source.m_6157_(this), false);
        dropAllDeathLoot(source);
        stats.increment(Stats.f_12988_.m_12902_(Stats.f_12935_), 1);
    }

    /** Back to life at the overworld spawn with full health, as a fresh player (no hurt cooldown). */
    public void respawn() {
        // Revives this same object at the overworld spawn, unlike Minecraft, which builds a new
        // ServerPlayer and can use a bed or respawn anchor.
        dead = false;
        deathTime = 0;
        f_19802_ = 0;
        m_21153_(m_21233_());
        ServerLevel overworld = f_8924_.m_129783_();
        m_8999_(overworld, overworld.spawnPos().m_123341_() + 0.5, overworld.spawnPos().m_123342_(), overworld.spawnPos().m_123343_() + 0.5, 0, 0);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
        tag.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        f_8941_.set(GameType.m_46393_(tag.m_128451_("playerGameType")));
        ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        ServerLevel saved = dim == null ? null : f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        if (saved != null) level = saved;
    }
}
