/*
 * Carries a bounded roster view for the team HUD: the run id, the total member count, whether
 * history is partial, the last death message and up to MAX_ROWS per-member rows. encode and decode
 * share one field order, and handle passes the packet to ClientTeamHud on the client.
 */
package dev.ralsalin.net;

import dev.ralsalin.client.ClientTeamHud;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Fixed-bound run roster projection for the team HUD. */
public record TeamHudPacket(UUID runId, int totalMembers, boolean partialHistory, String lastDeath, List<Row> rows) {
    public static final int MAX_ROWS = 100;

    public record Row(UUID id, String name, boolean online, boolean spectator,
                      float health, float maxHealth, float absorption, int deaths) {}

    /**
     * Rejects more than MAX_ROWS rows and copies the list with List.copyOf, which also throws on a
     * null list or null element, so the record never exposes the caller's list.
     */
    public TeamHudPacket {
        if (rows.size() > MAX_ROWS) throw new IllegalArgumentException("Too many HUD rows");
        rows = List.copyOf(rows);
    }

    public static void encode(TeamHudPacket packet, FriendlyByteBuf out) {
        // A null run id is sent as a UUID built from two zero longs, which decode returns as is.
        out.m_130077_(packet.runId == null ? new UUID(0L, 0L) : packet.runId);
        out.m_130130_(packet.totalMembers);
        out.writeBoolean(packet.partialHistory);
        out.m_130072_(packet.lastDeath, 256);
        out.m_130130_(packet.rows.size());
        for (Row row : packet.rows) {
            out.m_130077_(row.id);
            out.m_130072_(row.name, 32);
            out.writeBoolean(row.online);
            out.writeBoolean(row.spectator);
            out.writeFloat(row.health);
            out.writeFloat(row.maxHealth);
            out.writeFloat(row.absorption);
            out.m_130130_(row.deaths);
        }
    }

    public static TeamHudPacket decode(FriendlyByteBuf in) {
        UUID run = in.m_130259_();
        int total = in.m_130242_();
        boolean partial = in.readBoolean();
        String last = in.m_130136_(256);
        int count = in.m_130242_();
        // Rejects a negative or over-limit row count and any total below the number of rows; for
        // example, total 3 with 5 rows fails.
        if (count < 0 || count > MAX_ROWS || total < count) throw new IllegalArgumentException("Invalid HUD roster size");
        List<Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Deaths are clamped to zero rather than failing the packet.
            rows.add(new Row(in.m_130259_(), in.m_130136_(32), in.readBoolean(), in.readBoolean(),
                    in.readFloat(), in.readFloat(), in.readFloat(), Math.max(0, in.m_130242_())));
        }
        return new TeamHudPacket(run, total, partial, last, rows);
    }

    public static void handle(TeamHudPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientTeamHud.apply(packet)));
        ctx.get().setPacketHandled(true);
    }
}
