// Stand-in for Minecraft's Items: the vanilla items the mod uses, registered in the item registry by id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = item("air");
    public static final Item f_41912_ = item("gold_block");
    public static final Item f_41959_ = item("diamond_block");
    /**
     * A plain item with common rarity here; in Minecraft the dragon egg is an epic-rarity block
     * item.
     */
    public static final Item f_42104_ = item("dragon_egg");
    public static final Item f_42383_ = single("iron_sword");
    public static final Item f_42388_ = single("diamond_sword");
    public static final Item f_42391_ = single("diamond_axe");
    public static final Item f_42393_ = single("netherite_sword");
    public static final Item f_42394_ = single("netherite_shovel");
    public static final Item f_42395_ = single("netherite_pickaxe");
    public static final Item f_42396_ = single("netherite_axe");
    public static final Item f_42411_ = single("bow");
    public static final Item f_42412_ = item("arrow");
    public static final Item f_42415_ = item("diamond");
    public static final Item f_42417_ = item("gold_ingot");
    public static final Item f_42418_ = item("netherite_ingot");
    public static final Item f_42436_ = item("golden_apple");
    public static final Item f_42437_ = register("enchanted_golden_apple", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final Item f_42472_ = armor("diamond_helmet", ArmorItem.Type.HELMET);
    public static final Item f_42473_ = armor("diamond_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final Item f_42480_ = armor("netherite_helmet", ArmorItem.Type.HELMET);
    public static final Item f_42481_ = armor("netherite_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final Item f_42482_ = armor("netherite_leggings", ArmorItem.Type.LEGGINGS);
    public static final Item f_42483_ = armor("netherite_boots", ArmorItem.Type.BOOTS);
    public static final Item f_42616_ = item("emerald");
    public static final Item f_42677_ = item("golden_carrot");
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    static {
        // Other vanilla ids the mod names in its material pool, stacking to 64 unless noted.
        for (String id : new String[]{"amethyst_shard", "apple", "bamboo", "basalt", "blackstone", "blaze_rod",
                "blue_dye", "bone", "bone_block", "book", "brown_mushroom", "cactus", "clay_ball", "coal",
                "cobblestone", "cocoa_beans", "cooked_beef", "copper_ingot", "crimson_fungus", "crying_obsidian",
                "feather", "flint", "ghast_tear", "gilded_blackstone", "glass", "glow_berries", "glowstone_dust",
                "gold_nugget", "green_dye", "gunpowder", "honeycomb", "ink_sac", "iron_block", "iron_ingot",
                "kelp", "lantern", "lapis_lazuli", "leather", "lily_pad", "magma_cream", "melon_slice",
                "moss_block", "nautilus_shell", "nether_brick", "nether_wart", "netherite_scrap", "oak_log",
                "obsidian", "pointed_dripstone", "prismarine_crystals", "prismarine_shard", "pumpkin", "quartz",
                "raw_iron", "red_mushroom", "redstone", "rotten_flesh", "sand", "shroomlight", "slime_ball",
                "soul_sand", "spider_eye", "string", "sugar_cane", "sweet_berries", "terracotta", "warped_fungus",
                "wet_sponge", "wheat", "white_wool"}) item(id);
        for (String id : new String[]{"ender_pearl", "egg"}) register(id, new Item(new Item.Properties().m_41487_(16)));
        // Items of other mods the pack is built around (Lucky Block, Chance Cubes), known here by id only.
        for (String id : new String[]{"lucky_block", "amongus_lucky_block", "desert_lucky_block", "elemental_lucky_block",
                "fire_lucky_block", "pink_lucky_block", "summer_lucky_block", "water_lucky_block"})
            BuiltInRegistries.f_257033_.register(new ResourceLocation("lucky", id), new Item(new Item.Properties()));
        BuiltInRegistries.f_257033_.register(new ResourceLocation("chancecubes", "chance_cube"), new Item(new Item.Properties()));
    }

    /** Loads this class, so every item above is in the registry. */
    public static void bootstrap() {
    }

    /**
     * Plain items only: block ids such as gold_block or sand are not block items, and foods such
     * as apple carry no food properties, unlike Minecraft.
     */
    private static Item item(String id) {
        return register(id, new Item(new Item.Properties()));
    }

    /**
     * Only the stack size of 1 is set; the swords, tools and bow get no durability, damage or use
     * behaviour here.
     */
    private static Item single(String id) {
        return register(id, new Item(new Item.Properties().m_41487_(1)));
    }

    private static Item armor(String id, ArmorItem.Type type) {
        return register(id, new ArmorItem(type, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
    }
}
