/*
 * Cancels the pre-render event for another mod's shared-lives overlay whenever this mod's HUD is
 * enabled and the run state has synced, so lives are not drawn twice.
 */
package dev.ralsalin.client;

import dev.ralsalin.config.RalsaLinClientConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ralsalin", value = Dist.CLIENT)
public final class LivesOverlayCompatibility {
    private static final ResourceLocation NATIVE_LIVES =
            new ResourceLocation("luckytweaks", "shared_lives");

    private LivesOverlayCompatibility() {}

    @SubscribeEvent
    public static void beforeOverlay(RenderGuiOverlayEvent.Pre event) {
        if (RalsaLinClientConfig.hudEnabled() && ClientRunState.isSynced()
                && NATIVE_LIVES.equals(event.getOverlay().id())) event.setCanceled(true);
    }
}
