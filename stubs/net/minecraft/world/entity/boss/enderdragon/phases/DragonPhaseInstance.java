// Stand-in for Minecraft's DragonPhaseInstance: the dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

public interface DragonPhaseInstance {
    EnderDragonPhase m_7309_();
}
