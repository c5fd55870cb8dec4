package dev.ralsalin.loot;

import com.google.common.base.Suppliers;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Removes every chance cube stack from the loot of the {@link #TARGET_TABLES} disc tables,
 * leaving the rest of the loot in place.
 *
 * <p><b>Safety:</b> same as {@link ChestBonusModifier} — fully defensive
 * ({@code catch Throwable}, loot untouched on any failure).
 */
public final class StripCubeModifier extends LootModifier {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Memoized so only one codec instance is ever created. */
    public static final Supplier<Codec<StripCubeModifier>> CODEC = Suppliers.memoize(
            () -> RecordCodecBuilder.create(inst -> codecStart(inst)
                    .apply(inst, StripCubeModifier::new)));

    /** The disc loot tables this modifier applies to. */
    static final Set<String> TARGET_TABLES = Set.of(
            "lucky:chests/lbele_disc_earth",
            "lucky:chests/lbele_disc_elemental",
            "lucky:chests/lbele_disc_fire",
            "lucky:chests/lbele_disc_water",
            "lucky:chests/lbele_disc_wind");

    public StripCubeModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        try {
            ResourceLocation table = context.getQueriedLootTableId();
            // Exact match on the full "ns:path" string; prefixes or other lucky tables are left
            // alone.
            if (table == null || !TARGET_TABLES.contains(table.toString())) return generatedLoot;

            // Remove every stack whose item is in the "chancecubes" namespace.
            int before = generatedLoot.size();
            generatedLoot.removeIf(stack -> {
                // Null stacks and stacks for which m_41619_() is true stay in the list.
                if (stack == null || stack.m_41619_()) return false;
                // An item with no registry key is kept.
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                return key != null && "chancecubes".equals(key.m_135827_());
            });
            // Only the removed count is tracked, and nothing is logged when the tables held no
            // cube.
            int removed = before - generatedLoot.size();
            if (removed > 0) {
                LOGGER.debug("[ralsalin] strip_cube_from_reissue: removed {} chance cube stack(s) from {}",
                        removed, table);
            }
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] strip_cube_from_reissue failed; loot left unchanged.", t);
        }
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        // Same instance that RalsaLinLoot registers under "strip_cube_from_reissue".
        return CODEC.get();
    }
}
