// Stand-in for Minecraft's PlayerList: the online players, their operator levels, joining/leaving/respawning, saving and broadcast chat.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void setOp(GameProfile profile, int level) {
        if (level > 0) ops.put(profile.getId(), level);
        else ops.remove(profile.getId());
    }

    public int opLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    /** To every online player (chat or action bar), and to the server console. */
    public void m_240416_(Component message, boolean actionBar) {
        System.out.println("[chat] " + message.getString());
        for (ServerPlayer player : List.copyOf(players)) player.m_5661_(message, actionBar);
    }

    /** A player joins over the connection: its saved file is loaded, it enters its level, and PlayerLoggedInEvent fires. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        playerIo.load(player);
        new ServerGamePacketListenerImpl(server, connection, player);
        server.m_129927_().add(player.m_36316_());
        players.add(player);
        ((ServerLevel) player.m_9236_()).m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent fires, it is saved and taken out of its level. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public void respawn(ServerPlayer player) {
        player.respawn();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
    }

    /** Writes the player's file (PlayerDataStorage fires SaveToFile), stats and advancements. */
    public void save(ServerPlayer player) {
        playerIo.m_78433_(player);
        player.m_8951_().save();
        player.m_8960_().save();
    }

    public void m_11302_() {
        for (ServerPlayer player : players) save(player);
    }
}
