// Stand-in for LuckyTweaks' SharedLivesNet: pushes remaining/max shared lives to every client over its own channel; its HUD overlay shows them.
package com.lwi.luckytweaks.net;

import com.lwi.luckytweaks.SharedLives;
import com.lwi.luckytweaks.api.LuckyTweaksApi;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SharedLivesNet {
    /** What the client last received, shown by LuckyTweaks' own HUD; -1 before any sync. */
    public static int clientRemaining = -1;
    public static int clientMax = -1;

    private record Sync(int remaining, int max) {
    }

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("luckytweaks", "shared_lives"), () -> "1", "1"::equals, "1"::equals);

    static {
        CHANNEL.registerMessage(0, Sync.class, (m, buf) -> buf.m_130130_(m.remaining).m_130130_(m.max),
                buf -> new Sync(buf.m_130242_(), buf.m_130242_()),
                (m, ctx) -> {
                    ctx.get().enqueueWork(() -> {
                        clientRemaining = m.remaining;
                        clientMax = m.max;
                    });
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** LuckyTweaks' own HUD overlay "luckytweaks:shared_lives": the last synced lives, top left. */
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("shared_lives", (gui, g, partialTick, width, height) -> {
            if (clientRemaining >= 0) g.m_280056_(gui.m_93082_(), "Lives: " + clientRemaining + "/" + clientMax, 4, 4, 0xFF5555, true);
        });
    }

    public static void broadcast(MinecraftServer server) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), new Sync(LuckyTweaksApi.getSharedLivesRemaining(server), SharedLives.maxLives(server)));
    }
}
