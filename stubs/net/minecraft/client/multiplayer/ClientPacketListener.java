// Stand-in for Minecraft's ClientPacketListener: the client's connection, with the player list and commands sent to the server.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    /** Commands (without '/') waiting for the host to run them on the server as the local player. */
    public final Queue<String> sentCommands = new ConcurrentLinkedQueue<>();

    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }

    public void m_246623_(String command) {
        sentCommands.add(command);
    }
}
