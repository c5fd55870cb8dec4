// Stand-in for Minecraft's EnderDragonPhaseManager: holds the dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhaseManager {
    private DragonPhaseInstance current = () -> EnderDragonPhase.HOLDING_PATTERN;

    public DragonPhaseInstance m_31415_() { return current; }

    public void setPhase(EnderDragonPhase phase) { current = () -> phase; }
}
