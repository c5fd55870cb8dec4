// Stand-in for Minecraft's Connection: one side of a network link; sent packets are kept in a list instead of a socket.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    public final List<Packet<?>> sent = new ArrayList<>();

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public void m_129512_(Packet<?> packet) { m_243124_(packet, null); }

    public void m_243124_(Packet<?> packet, PacketSendListener listener) { sent.add(packet); }
}
