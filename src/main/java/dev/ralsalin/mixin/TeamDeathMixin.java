/*
 * Records player deaths for the team HUD. It reads the player's run when die starts and, when die
 * finishes, reports the death against that same run together with its damage source.
 */
package dev.ralsalin.mixin;

import dev.ralsalin.lives.TeamHudService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class TeamDeathMixin {
    /**
     * Holds the run between the two die hooks; null means no run was captured.
     */
    @Unique
    private UUID ralsalin$deathRun;

    @Inject(method = "die", at = @At("HEAD"))
    private void ralsalin$captureDeath(DamageSource source, CallbackInfo callback) {
        ralsalin$deathRun = TeamHudService.captureDeathRun((ServerPlayer)(Object)this);
    }

    @Inject(method = "die", at = @At("TAIL"))
    private void ralsalin$completeDeath(DamageSource source, CallbackInfo callback) {
        UUID run = ralsalin$deathRun;
        // Cleared before use so a captured run never carries over into a later death.
        ralsalin$deathRun = null;
        if (run != null) {
            TeamHudService.recordDeath((ServerPlayer)(Object)this, run, source);
        }
    }
}
