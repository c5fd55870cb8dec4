// Stand-in for Forge's SimpleChannel: every message is encoded to bytes with FriendlyByteBuf and decoded before its handler runs.
package net.minecraftforge.network.simple;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Messages never leave the JVM: each one is encoded, then at once decoded and handled on the
 * calling thread, whereas Forge writes it to the network connection and handles it on the
 * receiving side's network thread.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The server-side player the in-JVM client plays as (null when no client is connected); set by the host. */
    public static Supplier<ServerPlayer> localPlayer = () -> null;

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byId.containsKey(id) || byType.containsKey(type)) throw new IllegalArgumentException("Duplicate message " + id + " / " + type + " on " + name);
        Message<M> message = new Message<>(id, type, encoder, decoder, handler, direction);
        byId.put(id, message);
        byType.put(type, message);
    }

    /** Client to server: handled on the server with the local client's player as sender. */
    public <M> void sendToServer(M msg) {
        deliver(encode(msg), new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, localPlayer.get()));
    }

    /** Server to clients: reaches the in-JVM client when its player is among the targets. */
    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        byte[] bytes = encode(msg);
        ServerPlayer local = localPlayer.get();
        // Only the in-JVM client can receive; any other targeted player is skipped, where Forge
        // would send to each target's connection.
        if (local != null && target.players().contains(local))
            deliver(bytes, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M msg) {
        Message<M> message = (Message<M>) byType.get(msg.getClass());
        if (message == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(message.id);
        message.encoder.accept(msg, buf);
        return buf.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(byte[] bytes, NetworkEvent.Context context) {
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        Message<M> message = (Message<M>) byId.get(buf.m_130242_());
        if (message == null || message.direction.filter(d -> d != context.getDirection()).isPresent()) {
            LOGGER.warn("Dropped a {} message on {} that is unknown or not allowed in that direction", context.getDirection(), name);
            return;
        }
        M decoded;
        try {
            decoded = message.decoder.apply(buf);
        } catch (RuntimeException e) {
            LOGGER.warn("Dropped message {} on {}: decoding failed", message.type.getSimpleName(), name, e);
            return;
        }
        message.handler.accept(decoded, () -> context);
        if (!context.getPacketHandled()) LOGGER.warn("Message {} on {} was not marked handled", message.type.getSimpleName(), name);
    }
}
