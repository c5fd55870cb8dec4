package dev.ralsalin.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Gson-backed config for {@link ChestBonusModifier}.
 *
 * <p>File: {@code config/ralsalin/chest_bonus.json}. Every field is a plain POJO with defaults;
 * an unreadable file falls back to the defaults with the bonus disabled.
 */
public final class ChestBonusConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Cached config, loaded lazily on first {@link #get()}. */
    private static volatile ChestBonusConfig current;

    /** Master switch. */
    public boolean enabled = true;
    /** Item granted as a bonus block. */
    public String baseItem = "lucky:lucky_block";
    /** Chance an individual granted block is swapped to a {@link #variantItems} type. */
    public double variantChance = 0.25;
    /** Variant item ids a granted block may be swapped to. */
    public List<String> variantItems = new ArrayList<>(List.of(
            "lucky:elemental_lucky_block", "lucky:fire_lucky_block", "lucky:water_lucky_block",
            "lucky:pink_lucky_block", "lucky:amongus_lucky_block", "lucky:desert_lucky_block",
            "lucky:summer_lucky_block", "chancecubes:chance_cube"));

    /**
     * Ordered, first-match-wins structure tiers. {@code match} holds {@code startsWith}
     * loot-table-id prefixes (plain strings).
     */
    public List<Category> categories = new ArrayList<>();

    /**
     * Loot-table id prefixes treated as containers even though their path does not
     * contain "chest". Each is a plain {@code startsWith} match.
     */
    public List<String> extraContainerPrefixes = new ArrayList<>(List.of(
            "kaisyn:outpost/",
            "kaisyn:village/",
            "friendsandfoes:barrels/"));

    public static final class Category {
        public String name = "";
        public List<String> match = new ArrayList<>();
        public double chance = 0.0;
        public int min = 1;
        public int max = 1;

        /**
         * Used by Gson; fields absent from JSON keep these values, so a category without "chance"
         * never fires.
         */
        Category() {
        }

        Category(String name, double chance, int min, int max, String... match) {
            this.name = name;
            this.chance = chance;
            this.min = min;
            this.max = max;
            this.match = new ArrayList<>(List.of(match));
        }
    }

    /** Built-in defaults (used when the file is absent and written to disk). */
    public static ChestBonusConfig defaults() {
        // Tiers are first-match-wins, so the broad routine tier is added last.
        ChestBonusConfig c = new ChestBonusConfig();
        // Strongholds.
        c.categories.add(new Category("stronghold", 0.80, 3, 5,
                "minecraft:chests/stronghold_", "betterstrongholds:"));
        // Nether structures and ruined portals.
        c.categories.add(new Category("nether", 0.50, 2, 3,
                "minecraft:chests/nether_bridge", "minecraft:chests/bastion_", "betterfortresses:",
                "minecraft:chests/ruined_portal", "betternether:"));
        // Notable vanilla landmarks.
        c.categories.add(new Category("landmark", 0.60, 2, 4,
                "minecraft:chests/end_city_treasure", "minecraft:chests/woodland_mansion",
                "minecraft:chests/pillager_outpost", "minecraft:chests/ancient_city",
                "minecraft:chests/jungle_temple", "minecraft:chests/desert_pyramid",
                "minecraft:chests/shipwreck_treasure", "minecraft:chests/buried_treasure",
                "minecraft:chests/underwater_ruin_big", "minecraft:chests/igloo_chest"));
        // Modded dungeons and structures.
        c.categories.add(new Category("modded_dungeon", 0.60, 2, 4,
                "dungeons_arise:", "dungeons_arise_seven_seas:",
                "betterdungeons:", "bettermineshafts:", "betterjungletemples:",
                "betterdeserttemples:", "betteroceanmonuments:", "betterwitchhuts:",
                "explorify:", "kaisyn:outpost/", "kaisyn:village/",
                "mowziesmobs:", "friendsandfoes:", "graveyard:", "awesomedungeon",
                "dungeons_plus:", "repurposed_structures:", "structory:",
                "cataclysm:", "betterend:", "ctov:"));
        // Every other vanilla chest.
        c.categories.add(new Category("routine", 0.35, 1, 2, "minecraft:chests/"));
        return c;
    }

    /**
     * Resolved against the Forge config directory on every call rather than cached.
     */
    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("ralsalin").resolve("chest_bonus.json");
    }

    /** Returns the (cached, lazily loaded) config. Cheap after first call. */
    public static ChestBonusConfig get() {
        // Read the volatile once, so a reset() between the check and the return cannot hand back
        // null.
        ChestBonusConfig c = current;
        // load() is synchronized but this check is not, so two first callers may each load; each
        // publishes a complete object.
        if (c == null) c = load();
        return c;
    }

    /** (Re)load from disk, writing defaults if absent. */
    public static synchronized ChestBonusConfig load() {
        Path p = path();
        ChestBonusConfig c;
        try {
            if (Files.exists(p)) {
                // Gson runs the no-arg constructor, so keys missing from the file keep field
                // defaults. An omitted "categories" stays empty, so nothing matches and no bonus
                // is given, unlike an absent file.
                c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), ChestBonusConfig.class);
                // Gson yields null for an empty file; that gives full defaults, enabled, without
                // rewriting the file.
                if (c == null) c = defaults();
                // An explicit JSON null would otherwise leave these lists null for categoryFor and
                // the modifier.
                if (c.categories == null) c.categories = new ArrayList<>();
                if (c.variantItems == null) c.variantItems = new ArrayList<>();
                LOGGER.info("[ralsalin] chest_bonus.json loaded ({} categories, enabled={}).",
                        c.categories.size(), c.enabled);
            } else {
                c = defaults();
                Files.createDirectories(p.getParent());
                // A failed write falls into the catch, so the bonus stays off this session even
                // though the defaults are valid.
                Files.writeString(p, GSON.toJson(c), StandardCharsets.UTF_8);
                LOGGER.info("[ralsalin] chest_bonus.json written with defaults at {}.", p);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[ralsalin] chest_bonus.json unreadable; bonus disabled until fixed.", e);
            c = defaults();
            c.enabled = false; // disabled until the file is fixed
        }
        // Cached even on failure, so a broken file is not re-read on every get(); only reset() or
        // load() retries it.
        current = c;
        return c;
    }

    /** Drop the cache so the next {@link #get()} re-reads the file. */
    public static void reset() {
        // No reload happens here; the next get() pays for it.
        current = null;
    }

    /** True for tables whose path contains "chest", or that match {@link #extraContainerPrefixes}. */
    public boolean isContainerTable(String tableId) {
        if (tableId == null || !tableId.contains(":")) return false;
        // Skip block, entity, reward, gift and fishing tables.
        String path = tableId.substring(tableId.indexOf(':') + 1);
        // Exclusions win over the "chest" test, so "minecraft:blocks/chest" is not a container.
        for (String excluded : List.of("blocks/", "entities/", "rewards/", "gifts/", "fishing/")) {
            if (path.startsWith(excluded)) return false;
        }
        // Matches "chest" anywhere in the path, e.g. "minecraft:chests/igloo_chest".
        if (path.contains("chest")) return true;
        // Admit the configured non-"chest" container prefixes.
        if (extraContainerPrefixes != null) {
            for (String prefix : extraContainerPrefixes) {
                // An empty prefix is skipped because startsWith("") is true for every id.
                if (prefix != null && !prefix.isEmpty() && tableId.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    /** First category whose {@code match} has a {@code startsWith} hit, else {@code null}. */
    public Category categoryFor(String tableId) {
        if (tableId == null) return null;
        // Order decides: "minecraft:chests/" in the routine tier would shadow stronghold, nether
        // and landmark if listed earlier. A prefix without ':', like "awesomedungeon", also
        // matches longer namespaces.
        for (Category cat : categories) {
            if (cat == null || cat.match == null) continue;
            for (String prefix : cat.match) {
                // An empty prefix would match every table, so it is ignored.
                if (prefix != null && !prefix.isEmpty() && tableId.startsWith(prefix)) return cat;
            }
        }
        return null;
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
