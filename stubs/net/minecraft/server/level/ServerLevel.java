// Stand-in for Minecraft's ServerLevel: a server dimension with its players, forced chunks, saved data, ticking and (in the End) the dragon fight.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final EndDragonFight dragonFight;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final BlockPos spawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataDir) {
        super(dimension, false, seed);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
        this.dragonFight = f_46430_.equals(dimension) ? new EndDragonFight(this) : null;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public BlockPos spawnPos() { return spawnPos; }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public void m_8834_(ServerPlayer player) { m_7967_(player); }

    public Iterable<Entity> m_8583_() { return List.copyOf(entities); }

    public Entity m_8791_(UUID id) {
        for (Entity entity : entities) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    public EndDragonFight m_8586_() { return dragonFight; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** Forces (loading it) or releases a chunk; true when that changed anything. */
    public boolean m_8602_(int x, int z, boolean forced) {
        if (forced) m_6325_(x, z);
        return forced ? forcedChunks.add(ChunkPos.m_45589_(x, z)) : forcedChunks.remove(ChunkPos.m_45589_(x, z));
    }

    public boolean m_143319_(long chunk) { return chunks.containsKey(chunk); }

    /** Entities tick at a position whose chunk is loaded and either forced or within 8 chunks of a player. */
    public boolean m_143340_(BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        if (!chunks.containsKey(chunk.m_45588_())) return false;
        if (forcedChunks.contains(chunk.m_45588_())) return true;
        for (ServerPlayer player : m_6907_()) {
            ChunkPos at = new ChunkPos(player.m_20183_());
            if (Math.abs(at.f_45578_ - chunk.f_45578_) <= 8 && Math.abs(at.f_45579_ - chunk.f_45579_) <= 8) return true;
        }
        return false;
    }

    /** One game tick: every entity, then the dragon fight. */
    public void tick() {
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        if (dragonFight != null) dragonFight.tick();
    }
}
