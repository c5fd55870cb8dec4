/*
 * Hooks the start of LuckyTweaks' SharedLives non-final death handler. When RunLifecycle claims
 * the death, the handler returns false at once and none of its own body runs; otherwise it runs as
 * usual.
 */
package dev.ralsalin.mixin;

import dev.ralsalin.lives.RunLifecycle;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The class is named by a string with remap off, so the target is found by its plain name; require
 * = 1 makes loading fail if the injection point is missing.
 */
@Mixin(targets = "com.lwi.luckytweaks.SharedLives", remap = false)
public class NonFinalDeathMixin {
    /**
     * When RunLifecycle takes the death, LuckyTweaks' heal and teleport are skipped (returning
     * false) so the player really dies.
     */
    @Inject(method = "handleNonFinalDeath(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerPlayer;)Z",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void ralsalin$realDeath(MinecraftServer server, ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // If onNonFinalDeathIntercepted returns false, no return value is set and the original
        // handler continues.
        if (RunLifecycle.onNonFinalDeathIntercepted(server, player)) cir.setReturnValue(false);
    }
}
