package dev.ralsalin.loot;

import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** Registers ralsalin's global loot modifier codecs. */
public final class RalsaLinLoot {

    /**
     * Entries go into Forge's global loot modifier serializer registry under the "ralsalin"
     * namespace.
     */
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> GLM =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "ralsalin");

    static {
        // Loot modifier JSON selects these as "ralsalin:chest_bonus" and
        // "ralsalin:strip_cube_from_reissue".
        GLM.register("chest_bonus", ChestBonusModifier.CODEC);
        GLM.register("strip_cube_from_reissue", StripCubeModifier.CODEC);
    }

    private RalsaLinLoot() {
    }

    public static void register(IEventBus modBus) {
        // Must run on the mod event bus, or neither codec is registered.
        GLM.register(modBus);
    }
}
