/*
 * Replaces LuckyTweaks' team game over on every call. The original method is cancelled at its head
 * and the dying player is handed to RunLifecycle.
 */
package dev.ralsalin.mixin;

import dev.ralsalin.lives.RunLifecycle;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.lwi.luckytweaks.SharedLives", remap = false)
public class TeamGameOverMixin {
    /**
     * LuckyTweaks' own game over never runs; the run ends through RunLifecycle instead, so a
     * continue can undo it.
     */
    @Inject(method = "teamGameOver(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerPlayer;)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void ralsalin$teamGameOver(MinecraftServer server, ServerPlayer dyingPlayer, CallbackInfo ci) {
        // The cancel is unconditional, unlike the non-final death hook, so no part of the original
        // body runs, whatever RunLifecycle then does.
        ci.cancel();
        RunLifecycle.onTeamGameOverIntercepted(server, dyingPlayer);
    }
}
