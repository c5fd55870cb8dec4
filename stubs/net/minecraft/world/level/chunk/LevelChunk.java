// Stand-in for Minecraft's LevelChunk: a loaded 16x16 column of a level (blocks live in the level's map).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }
}
