// Stand-in for Minecraft's PacketSendListener: a callback passed along with a sent packet (the mod passes it through only).
package net.minecraft.network;

public interface PacketSendListener {
}
