/*
 * Lets AllowanceHook adjust the maximum life count that the SharedLives class returns, handing it
 * the server and the return callback.
 */
package dev.ralsalin.mixin;

import dev.ralsalin.lives.AllowanceHook;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.lwi.luckytweaks.SharedLives", remap = false)
public class SharedLivesMixin {
    /**
     * require = 1 makes loading fail if this injection finds no match, and cancellable lets the
     * hook replace the return value.
     */
    @Inject(method = "maxLives(Lnet/minecraft/server/MinecraftServer;)I",
            at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void ralsalin$allowance(MinecraftServer server, CallbackInfoReturnable<Integer> cir) {
        AllowanceHook.apply(server, cir);
    }
}
