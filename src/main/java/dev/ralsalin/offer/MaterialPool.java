package dev.ralsalin.offer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/**
 * The loaded {@code materials.json}: the stage escalation knobs plus the list of growth materials, each
 * tagged with the stage it is introduced at. {@link OfferGenerator} reads its offers from this data.
 */
public final class MaterialPool {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps a saved file readable for hand editing; without HTML escaping,
     * characters such as '=' or '&' are written as they are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The bundled default; a missing {@code materials.json} is written from this. */
    public static final String DEFAULT_RESOURCE = "/ralsalin/materials.json";

    /** Line pacing (hand-editable). */
    public OffersConfig escalation = new OffersConfig();

    /** Ordered stage names; an entry's stage must be one of these. */
    public List<String> stages = new ArrayList<>(
            List.of("overworld_basic", "overworld_advanced", "nether"));

    /** The growth materials; after {@link #prepare()} only those that resolve to a registered item. */
    public List<Entry> items = new ArrayList<>();

    /** One growth material. {@link #resolved} is filled in by {@link #prepare()} and never serialized. */
    public static final class Entry {
        /**
         * An entry with a null or empty id is skipped by prepare() without a warning.
         */
        public String id = "";
        /**
         * This must equal one of the configured stage names exactly (case-sensitive), or prepare()
         * drops the entry.
         */
        public String stage = "overworld_basic";
        public int weight = 100;
        public int min = 1;
        /**
         * prepare() raises max to min when it is lower, so after preparing, min <= max always
         * holds.
         */
        public int max = 1;
        /**
         * prepare() resets values below 1 to 64. quantityCap multiplies this by maxStacksPerLine.
         */
        public int stackMax = 64;
        /**
         * Absolute max quantity for one offer line. 0 means derive it from {@code max} and stack size.
         */
        public int quantityCap = 0;
        /**
         * Gson skips transient fields, so this is never read from or written to the file. It stays
         * null until prepare() sets it.
         */
        public transient Item resolved;

        /**
         * Gson uses this no-arg constructor, so a key left out of the JSON keeps the field default
         * declared above.
         */
        public Entry() {}

        public Entry(String id, String stage, int weight, int min, int max, int stackMax) {
            this.id = id;
            this.stage = stage;
            this.weight = weight;
            this.min = min;
            this.max = max;
            this.stackMax = stackMax;
        }

        /**
         * The six-argument form leaves quantityCap at 0, meaning the cap is derived.
         */
        public Entry(String id, String stage, int weight, int min, int max, int stackMax, int quantityCap) {
            this(id, stage, weight, min, max, stackMax);
            this.quantityCap = quantityCap;
        }
    }

    /**
     * Loads {@code path}, writing the bundled default first if it is missing (or the built-in default when the
     * jar resource is absent). Returns a prepared pool in every failure mode: a null parse result or any
     * exception falls back to the built-in default and is logged. An existing broken file is never overwritten.
     */
    public static MaterialPool loadOrCreate(Path path) {
        try {
            // Only a missing file is written. An existing file is only ever read.
            if (!Files.exists(path)) {
                String json = readDefaultResource();
                // getParent() is null for a bare file name, and then no directory is created.
                Path parent = path.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                if (json == null) {
                    // No jar resource: still produce a real file so the server never runs on an in-memory-only default.
                    MaterialPool def = builtinDefault();
                    def.save(path);
                    LOGGER.info("[ralsalin] Jar resource {} missing; wrote the built-in default materials.json to {}.",
                            DEFAULT_RESOURCE, path);
                    // save() runs before prepare(), so the file gets the full default list,
                    // including entries prepare() would drop for this registry.
                    def.prepare();
                    return def;
                }
                // The bundled text is written unchanged, not re-serialized, then parsed below like
                // any operator file.
                Files.writeString(path, json, StandardCharsets.UTF_8);
                LOGGER.info("[ralsalin] Wrote the default materials.json to {}.", path);
            }

            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson returns null instead of throwing when the reader holds no JSON at all, for
                // example an empty file.
                MaterialPool pool = GSON.fromJson(r, MaterialPool.class);
                if (pool == null) {
                    // Corrupt-but-existing: never silently overwrite the operator's file.
                    LOGGER.error("[ralsalin] materials.json parsed to null; using the built-in default "
                            + "(the file on disk is left untouched).");
                    MaterialPool def = builtinDefault();
                    def.prepare();
                    return def;
                }
                pool.prepare();
                LOGGER.info("[ralsalin] Loaded materials.json: {} usable entries across {} stages.",
                        pool.items.size(), pool.stages.size());
                return pool;
            }
        } catch (Exception e) {
            LOGGER.error("[ralsalin] Failed to load materials.json at {}; using the built-in default "
                    + "(the file on disk is left untouched).", path, e);
            MaterialPool def = builtinDefault();
            def.prepare();
            return def;
        }
    }

    @Nullable
    private static String readDefaultResource() {
        // The leading '/' resolves the resource from the classpath root rather than this class's
        // package.
        try (InputStream in = MaterialPool.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes this pool to {@code path}, overwriting it. */
    public void save(Path path) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // With no open options, newBufferedWriter truncates an existing file.
        try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(this, w);
        }
    }

    /**
     * Normalizes the deserialized pool: defaults, clamped ranges, an empty stage list replaced, and every
     * entry resolved against the item registry (entries with an unknown stage or item are dropped with a
     * warning).
     */
    public void prepare() {
        // An explicit "escalation": null in the JSON makes this null. A key that is omitted keeps
        // the field default.
        if (escalation == null) {
            escalation = new OffersConfig();
        }
        // This must run before OfferGenerator reads the pacing values. linesFor and stageIndexFor
        // divide by linesEvery and stageEvery.
        escalation.normalize();
        if (stages == null || stages.isEmpty()) {
            stages = new ArrayList<>(List.of("overworld_basic", "overworld_advanced", "nether"));
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        List<Entry> usable = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        for (Entry e : items) {
            // Null or blank entries are not included in the dropped list that gets logged.
            if (e == null || e.id == null || e.id.isEmpty()) {
                continue;
            }
            // Clamping changes the entry in place and happens before the stage and registry
            // checks.
            if (e.weight < 1) {
                e.weight = 1;
            }
            if (e.min < 1) {
                e.min = 1;
            }
            if (e.max < e.min) {
                e.max = e.min;
            }
            if (e.stackMax < 1) {
                e.stackMax = 64;
            }
            if (!stages.contains(e.stage)) {
                dropped.add(e.id + " (unknown stage '" + e.stage + "')");
                continue;
            }
            // An entry is kept only if the location is non-null, the lookup returns an item, and
            // the registry reports the key as present.
            ResourceLocation rl = ResourceLocation.m_135820_(e.id);
            Item item = rl == null ? null : BuiltInRegistries.f_257033_.m_7745_(rl);
            if (rl == null || item == null || !BuiltInRegistries.f_257033_.m_7804_(rl)) {
                dropped.add(e.id + " (not in the item registry)");
                continue;
            }
            e.resolved = item;
            usable.add(e);
        }
        // The list is replaced, so dropped entries are gone until the next load. The order of kept
        // entries is preserved.
        items = usable;
        if (!dropped.isEmpty()) {
            LOGGER.warn("[ralsalin] materials.json: {} entries dropped and will never be offered: {}",
                    dropped.size(), String.join(", ", dropped));
        }
        // The pool is still returned. In that case generate() hands out offers with no lines.
        if (items.isEmpty()) {
            LOGGER.error("[ralsalin] materials.json has no usable entries; life exchanges cannot generate an "
                    + "offer. Fix config/ralsalin/materials.json and run /ralsalin offer reroll.");
        }
    }

    /** The prepared entries usable at {@code maxStageIndex} or earlier. */
    public List<Entry> entriesUpTo(int maxStageIndex) {
        // This relies on the stages list being in escalation order. A negative maxStageIndex
        // returns an empty list.
        List<Entry> out = new ArrayList<>();
        for (Entry e : items) {
            // After prepare() every entry's stage is listed, so a -1 index can only come from an
            // unprepared pool.
            int idx = stages.indexOf(e.stage);
            if (idx >= 0 && idx <= maxStageIndex) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * The prepared entries introduced in exactly {@code stageIndex}. Empty if the index is out of range or
     * no entry uses that stage.
     */
    public List<Entry> entriesOfStage(int stageIndex) {
        List<Entry> out = new ArrayList<>();
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            return out;
        }
        String stage = stages.get(stageIndex);
        for (Entry e : items) {
            // equals is called on the configured name, so an entry with a null stage does not
            // throw.
            if (stage.equals(e.stage)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The index of {@code stage} in {@link #stages}, or -1 if it is not configured. */
    public int stageIndexOf(String stage) {
        return stages.indexOf(stage);
    }

    // ---------------------------------------------------------------- built-in default

    /**
     * The built-in pool across the three default stages, used when the bundled resource is missing or the
     * file cannot be loaded. Returned unprepared; callers {@link #prepare()} it like any other pool.
     */
    public static MaterialPool builtinDefault() {
        // A new pool already carries the default stages and escalation, so only the items need to
        // be set.
        MaterialPool p = new MaterialPool();
        String ob = "overworld_basic";
        String oa = "overworld_advanced";
        String nether = "nether";
        // Arguments are id, stage, weight, min, max, stackMax, quantityCap. For example,
        // iron_ingot has weight 110, a base of 8 to 20, and never more than 96 per line.
        p.items = new ArrayList<>(List.of(
                new Entry("minecraft:iron_ingot", ob, 110, 8, 20, 64, 96),
                new Entry("minecraft:copper_ingot", ob, 110, 10, 24, 64, 192),
                new Entry("minecraft:coal", ob, 120, 12, 28, 64, 128),
                new Entry("minecraft:string", ob, 100, 8, 20, 64, 96),
                new Entry("minecraft:leather", ob, 90, 6, 16, 64, 64),
                new Entry("minecraft:white_wool", ob, 80, 8, 20, 64, 96),
                new Entry("minecraft:bone", ob, 100, 10, 24, 64, 128),
                new Entry("minecraft:gunpowder", ob, 85, 6, 16, 64, 96),
                new Entry("minecraft:redstone", ob, 95, 12, 28, 64, 128),
                new Entry("minecraft:rotten_flesh", ob, 70, 12, 28, 64, 192),
                new Entry("minecraft:cooked_beef", ob, 70, 6, 16, 64, 64),
                new Entry("minecraft:wheat", ob, 75, 12, 28, 64, 192),
                new Entry("minecraft:oak_log", ob, 80, 12, 28, 64, 192),
                new Entry("minecraft:cobblestone", ob, 90, 24, 48, 64, 192),
                new Entry("minecraft:clay_ball", ob, 45, 8, 20, 64, 96),
                new Entry("minecraft:sand", ob, 45, 16, 32, 64, 192),
                new Entry("minecraft:sugar_cane", ob, 45, 8, 20, 64, 128),
                new Entry("minecraft:pumpkin", ob, 45, 4, 8, 64, 48),
                new Entry("minecraft:melon_slice", ob, 45, 12, 24, 64, 128),
                new Entry("minecraft:cactus", ob, 45, 6, 12, 64, 96),
                new Entry("minecraft:brown_mushroom", ob, 45, 4, 10, 64, 48),
                new Entry("minecraft:red_mushroom", ob, 45, 4, 10, 64, 48),
                new Entry("minecraft:blue_dye", ob, 45, 4, 8, 64, 48),
                new Entry("minecraft:green_dye", ob, 45, 4, 8, 64, 48),
                new Entry("minecraft:sweet_berries", ob, 40, 8, 16, 64, 64),
                new Entry("minecraft:bamboo", ob, 40, 8, 16, 64, 96),
                new Entry("minecraft:kelp", ob, 40, 12, 24, 64, 128),
                new Entry("minecraft:cocoa_beans", ob, 35, 6, 12, 64, 48),
                new Entry("minecraft:glow_berries", ob, 35, 6, 12, 64, 48),
                new Entry("minecraft:moss_block", ob, 35, 6, 12, 64, 48),
                new Entry("minecraft:lily_pad", ob, 30, 4, 8, 64, 32),
                new Entry("minecraft:terracotta", ob, 35, 8, 16, 64, 64),
                new Entry("minecraft:ink_sac", ob, 35, 4, 8, 64, 32),
                new Entry("minecraft:feather", ob, 45, 8, 16, 64, 64),
                new Entry("minecraft:flint", ob, 45, 8, 16, 64, 96),
                new Entry("minecraft:spider_eye", ob, 40, 4, 8, 64, 32),
                new Entry("minecraft:apple", ob, 40, 6, 12, 64, 48),
                new Entry("minecraft:egg", ob, 35, 8, 16, 16, 32),
                new Entry("minecraft:lapis_lazuli", oa, 80, 8, 20, 64, 96),
                new Entry("minecraft:gold_ingot", oa, 75, 6, 16, 64, 64),
                new Entry("minecraft:iron_block", oa, 45, 2, 6, 64, 12),
                new Entry("minecraft:emerald", oa, 55, 4, 12, 64, 32),
                new Entry("minecraft:diamond", oa, 35, 2, 7, 64, 20),
                new Entry("minecraft:obsidian", oa, 60, 4, 12, 64, 64),
                new Entry("minecraft:amethyst_shard", oa, 55, 6, 14, 64, 64),
                new Entry("minecraft:slime_ball", oa, 55, 5, 14, 64, 48),
                new Entry("minecraft:ender_pearl", oa, 45, 2, 6, 16, 24),
                new Entry("minecraft:glass", oa, 60, 16, 32, 64, 192),
                new Entry("minecraft:honeycomb", oa, 45, 4, 10, 64, 32),
                new Entry("minecraft:raw_iron", oa, 70, 10, 24, 64, 96),
                new Entry("minecraft:prismarine_shard", oa, 35, 4, 10, 64, 32),
                new Entry("minecraft:prismarine_crystals", oa, 25, 2, 6, 64, 16),
                new Entry("minecraft:nautilus_shell", oa, 15, 1, 2, 64, 4),
                new Entry("minecraft:wet_sponge", oa, 12, 1, 2, 64, 4),
                new Entry("minecraft:pointed_dripstone", oa, 35, 6, 12, 64, 48),
                new Entry("minecraft:golden_apple", oa, 20, 1, 2, 64, 4),
                new Entry("minecraft:book", oa, 40, 4, 8, 64, 24),
                new Entry("minecraft:lantern", oa, 40, 4, 8, 64, 24),
                new Entry("minecraft:quartz", nether, 80, 12, 28, 64, 128),
                new Entry("minecraft:glowstone_dust", nether, 70, 10, 24, 64, 96),
                new Entry("minecraft:nether_brick", nether, 65, 12, 28, 64, 192),
                new Entry("minecraft:magma_cream", nether, 50, 4, 10, 64, 32),
                new Entry("minecraft:blaze_rod", nether, 45, 3, 9, 64, 24),
                new Entry("minecraft:ghast_tear", nether, 25, 1, 3, 64, 8),
                new Entry("minecraft:netherite_scrap", nether, 18, 1, 3, 64, 8),
                new Entry("minecraft:crying_obsidian", nether, 35, 2, 6, 64, 24),
                new Entry("minecraft:soul_sand", nether, 60, 12, 28, 64, 128),
                new Entry("minecraft:nether_wart", nether, 45, 6, 12, 64, 48),
                new Entry("minecraft:crimson_fungus", nether, 35, 4, 8, 64, 24),
                new Entry("minecraft:warped_fungus", nether, 35, 4, 8, 64, 24),
                new Entry("minecraft:shroomlight", nether, 30, 2, 6, 64, 16),
                new Entry("minecraft:basalt", nether, 50, 12, 24, 64, 128),
                new Entry("minecraft:blackstone", nether, 50, 12, 24, 64, 128),
                new Entry("minecraft:gold_nugget", nether, 45, 12, 24, 64, 96),
                new Entry("minecraft:bone_block", nether, 30, 4, 8, 64, 24),
                new Entry("minecraft:gilded_blackstone", nether, 15, 1, 3, 64, 6)));
        return p;
    }
}
