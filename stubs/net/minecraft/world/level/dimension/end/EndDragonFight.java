// Stand-in for Minecraft's EndDragonFight: the End's dragon; spawned while players are in the End until it has been killed.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
    private final ServerLevel level;
    private UUID dragonUUID;
    private boolean dragonKilled;

    public EndDragonFight(ServerLevel level) { this.level = level; }

    public UUID m_288211_() { return dragonUUID; }

    /**
     * Only records the kill; vanilla also spawns the exit portal and an end gateway here.
     */
    public void setDragonKilled(EnderDragon dragon) {
        if (dragon.m_20148_().equals(dragonUUID)) dragonKilled = true;
    }

    public void tick() {
        if (dragonKilled || level.m_6907_().isEmpty()) return;
        if (dragonUUID != null && level.m_8791_(dragonUUID) instanceof EnderDragon) return;
        EnderDragon dragon = EntityType.ENDER_DRAGON.m_20615_(level);
        dragon.m_6034_(0.5, 128, 0.5);
        level.m_7967_(dragon);
        dragonUUID = dragon.m_20148_();
    }
}
