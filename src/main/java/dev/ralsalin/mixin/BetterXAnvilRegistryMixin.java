/*
 * Replaces the registry access used inside the hammer lookup of an optional anvil recipe class, so
 * that lookup always gets one built from a built-in registries field and never one taken from
 * world state.
 */
package dev.ralsalin.mixin;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Pseudo keeps mixin loading from failing when the target class is absent.
 */
@Pseudo
@Mixin(targets = "org.betterx.bclib.recipes.AnvilRecipe", remap = false)
public abstract class BetterXAnvilRegistryMixin {

    @Redirect(
        method = "getAllHammers",
        at = @At(value = "INVOKE",
            target = "Lorg/betterx/worlds/together/world/event/WorldBootstrap;getLastRegistryAccessOrElseBuiltin()Lnet/minecraft/core/RegistryAccess;"),
        remap = false
    )
    private static RegistryAccess luckyworld$hammerRegistry() {
        return RegistryAccess.m_206165_(BuiltInRegistries.f_257047_);
    }
}
