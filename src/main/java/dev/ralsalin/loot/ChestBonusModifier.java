/*
 * Appends a random number of bonus items to container loot by reading the cached ChestBonusConfig
 * and passing through a chain of gates: the enabled switch, the container-table check, the first
 * matching category and that category's chance roll. Each added block is the base item unless a
 * per-block variant roll picks a registered variant id. Ids become items through the Forge item
 * registry in item(). The memoized CODEC supplier makes codec() hand back the instance that
 * RalsaLinLoot registers. Any Throwable is logged, and the loot list is still returned.
 */
package dev.ralsalin.loot;

import com.google.common.base.Suppliers;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * On container loot tables, adds a random number of Lucky Blocks (occasionally a configured
 * variant) according to the first matching {@link ChestBonusConfig#categories} entry.
 *
 * <p><b>Safety:</b> {@link #doApply} catches {@code Throwable}; any failure leaves the
 * original loot untouched.
 */
public final class ChestBonusModifier extends LootModifier {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Memoized so only one codec instance is ever created. */
    public static final Supplier<Codec<ChestBonusModifier>> CODEC = Suppliers.memoize(
            () -> RecordCodecBuilder.create(inst -> codecStart(inst)
                    .apply(inst, ChestBonusModifier::new)));

    public ChestBonusModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        try {
            ChestBonusConfig cfg = ChestBonusConfig.get();
            if (cfg == null || !cfg.enabled) return generatedLoot;

            // The same id string feeds both isContainerTable and categoryFor, so config prefixes
            // are matched against the full "namespace:path" form.
            ResourceLocation table = context.getQueriedLootTableId();
            if (table == null || !cfg.isContainerTable(table.toString())) return generatedLoot;

            ChestBonusConfig.Category cat = cfg.categoryFor(table.toString());
            if (cat == null || cat.chance <= 0) return generatedLoot;

            RandomSource rng = context.m_230907_();
            // The roll must fall below cat.chance to continue; with the routine default of 0.35,
            // any value of 0.35 or more stops here.
            if (rng.m_188500_() >= cat.chance) return generatedLoot;

            // Clamping keeps the bound passed to m_188503_ positive: min -2 becomes 0, and min 3
            // with max 1 raises max to 3, giving a fixed count of 3.
            int min = Math.max(0, cat.min);
            int max = Math.max(min, cat.max);
            // With min 2 and max 4 the random term gets bound 3, which is added to 2.
            int count = min + (max > min ? rng.m_188503_(max - min + 1) : 0);
            if (count <= 0) return generatedLoot;

            Item base = item(cfg.baseItem);
            if (base == null) {
                LOGGER.warn("[ralsalin] chest_bonus: base item {} is not registered; bonus skipped.", cfg.baseItem);
                return generatedLoot;
            }
            for (int i = 0; i < count; i++) {
                Item pick = base;
                // The variant roll is only drawn when variants are possible.
                if (cfg.variantChance > 0 && !cfg.variantItems.isEmpty()
                        && rng.m_188500_() < cfg.variantChance) {
                    Item v = item(cfg.variantItems.get(rng.m_188503_(cfg.variantItems.size())));
                    // An unregistered variant id keeps the base item for this block only.
                    if (v != null) pick = v;
                }
                generatedLoot.add(new ItemStack(pick));
            }
            LOGGER.debug("[ralsalin] chest_bonus: +{} lucky block(s) in {} ({})", count, table, cat.name);
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] chest_bonus failed; loot left unchanged.", t);
        }
        return generatedLoot;
    }

    /** Registry lookup for "ns:path"; null if blank/malformed/unregistered. */
    private static Item item(String id) {
        if (id == null || id.isEmpty()) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // Checking containsKey first makes an unknown id return null instead of whatever getValue
        // yields for it.
        if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return null;
        return ForgeRegistries.ITEMS.getValue(rl);
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        // Same instance that RalsaLinLoot registers under "chest_bonus".
        return CODEC.get();
    }
}
