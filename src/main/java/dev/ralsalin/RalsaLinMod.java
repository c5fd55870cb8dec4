package dev.ralsalin;

import com.mojang.logging.LogUtils;

import dev.ralsalin.config.RalsaLinClientConfig;
import dev.ralsalin.config.RalsaLinConfig;
import dev.ralsalin.loot.RalsaLinLoot;
import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.omega.OmegaContent;
import dev.ralsalin.quests.RalsaLinTaskTypes;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Entry point for Lucky World Companion.
 *
 * <p>The network channel and custom task-type registry are registered in
 * {@link net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent}; the
 * server-side listeners live in {@link ServerEvents}.
 */
@Mod(RalsaLinMod.MODID)
public final class RalsaLinMod {

    public static final String MODID = "ralsalin";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs while the mod is loading. Listeners, content and config specs must be attached here,
     * before the mod bus fires the events that use them.
     */
    public RalsaLinMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        modBus.addListener(this::commonSetup);

        // Content registrations go onto the mod event bus during construction.
        RalsaLinLoot.register(modBus);
        OmegaContent.register(modBus);

        // Register the common and client config specs.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, RalsaLinConfig.COMMON_SPEC, "ralsalin-common.toml");
        // The client spec is registered on every side. Only the client loads and uses it.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT, RalsaLinClientConfig.CLIENT_SPEC, "ralsalin-client.toml");

        LOGGER.info("[ralsalin] Lucky World Companion constructed.");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Network channel and quest task types are registered via enqueueWork.
        event.enqueueWork(() -> {
            RalsaLinNet.register();
            RalsaLinTaskTypes.register();
        });
        LOGGER.info("[ralsalin] Common setup complete; network channel registered.");
    }
}
