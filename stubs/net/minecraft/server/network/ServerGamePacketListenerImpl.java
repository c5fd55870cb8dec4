// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's link to its client connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles no packets, unlike Minecraft's class, which processes the client's game packets.
 */
public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.f_8906_ = this;
    }
}
