// Stand-in for Minecraft's EnderDragon: 200 health, hits through its parts (non-head hits reduced), a 200-tick death before removal.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;

public class EnderDragon extends Mob {
    public final EnderDragonPart f_31080_;
    /** Ticks since death; the dragon is removed at 200. */
    public int f_31084_;
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager();

    public EnderDragon(EntityType<EnderDragon> type, Level level) {
        super(type, level, 200);
        f_31080_ = new EnderDragonPart(this);
    }

    public EnderDragonPhaseManager m_31157_() { return phaseManager; }

    public boolean m_31120_(EnderDragonPart part, DamageSource source, float amount) {
        if (phaseManager.m_31415_().m_7309_() == EnderDragonPhase.DYING) return false;
        if (part != f_31080_) amount = amount / 4.0F + Math.min(amount, 1.0F);
        return amount >= 0.01F && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return m_31120_(f_31080_, source, amount); }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!dead) return;
        // Minecraft enters the dying phase in hurt, holding the dragon at 1 health, and reports
        // the kill to the fight at the end of the death animation rather than here.
        phaseManager.setPhase(EnderDragonPhase.DYING);
        EndDragonFight fight = level instanceof ServerLevel server ? server.m_8586_() : null;
        if (fight != null) fight.setDragonKilled(this);
    }

    @Override
    protected void tickDeath() {
        if (++f_31084_ >= 200) remove(RemovalReason.KILLED);
    }
}
