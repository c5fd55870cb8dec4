// Stand-in for Minecraft's EnderDragonPhase: the kinds of dragon behaviour phase (only circling and dying are modelled).
package net.minecraft.world.entity.boss.enderdragon.phases;

public enum EnderDragonPhase {
    HOLDING_PATTERN, DYING
}
