// Stand-in for Minecraft's Level: one dimension with blocks in a map, an entity list, a seeded random and loaded chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    /** Difficulty of this level; the server sets it on every level. */
    public Difficulty difficulty = Difficulty.NORMAL;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final WorldBorder border = new WorldBorder();
    private final DamageSources damageSources;
    /** Non-air blocks; every other position is air. */
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    /** Loaded chunks by ChunkPos long. */
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216335_(seed);
        boolean overworld = f_46428_.equals(dimension);
        this.minBuildHeight = overworld ? -64 : 0;
        this.maxBuildHeight = overworld ? 320 : 256;
        this.damageSources = new DamageSources();
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    public Difficulty m_46791_() {
        return difficulty;
    }

    public int m_151558_() {
        return maxBuildHeight;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.m_206165_(BuiltInRegistries.f_257047_);
    }

    public FeatureFlagSet m_246046_() {
        return FeatureFlagSet.VANILLA;
    }

    /** One recipe book for the whole game. */
    public RecipeManager m_7465_() {
        return RecipeManager.INSTANCE;
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        // Positions outside the build height read as plain air too; Minecraft gives void air
        // there.
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public FluidState m_6425_(BlockPos pos) {
        // No fluids are stored, unlike Minecraft, so removing a block always leaves air.
        return FluidState.EMPTY;
    }

    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** Sets a block; false outside the build height or when nothing changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates, drops or client sync happen, unlike
        // Minecraft.
        if (pos.m_123342_() < minBuildHeight || pos.m_123342_() >= maxBuildHeight) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = state.m_60795_() ? blocks.remove(key) : blocks.put(key, state);
        return old == null ? !state.m_60795_() : old != state;
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, m_6425_(pos).legacyBlock(), isMoving ? 67 : 3);
    }

    public LevelChunk m_6325_(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        return chunks.computeIfAbsent(pos.m_45588_(), key -> new LevelChunk(pos));
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Destroys the blocks within the radius that the blast is strong enough for: its power (the radius) drops by 0.75
     * per block of distance and must exceed the block's (resistance + 0.3) * 0.3. Living entities within twice the
     * radius are hurt, more the closer they are.
     */
    public void m_255391_(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // A fixed sphere with no rays, random falloff, exposure, knockback or drops; fire is
        // ignored, and MOB breaks blocks just as TNT does, where Minecraft would consult the
        // mobGriefing rule.
        if (interaction == ExplosionInteraction.NONE) return;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
            double distance = Math.sqrt((pos.m_123341_() + 0.5 - x) * (pos.m_123341_() + 0.5 - x)
                    + (pos.m_123342_() + 0.5 - y) * (pos.m_123342_() + 0.5 - y) + (pos.m_123343_() + 0.5 - z) * (pos.m_123343_() + 0.5 - z));
            BlockState state = m_8055_(pos);
            if (distance > radius || state.m_60795_()) continue;
            if (radius - 0.75 * distance > (state.m_60734_().properties().explosionResistance + 0.3F) * 0.3F)
                m_7471_(pos, false);
        }
        double reach = radius * 2;
        for (LivingEntity living : m_6443_(LivingEntity.class, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), Entity::m_6084_)) {
            double impact = 1 - Math.sqrt(living.m_20275_(x, y, z)) / reach;
            if (impact > 0) living.m_6469_(damageSources.source("explosion", source), (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
        }
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities))
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }

    /** True when no non-air block overlaps the entity's box. */
    public boolean m_45786_(Entity entity) {
        AABB box = entity.m_20191_();
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_46859_(new BlockPos(x, y, z))) return false;
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }

    public enum ExplosionInteraction {
        NONE, MOB, TNT
    }
}
