// Stand-in for Minecraft's EnderDragonPart: a hit box of the ender dragon (hits on it go to the dragon).
package net.minecraft.world.entity.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;

    public EnderDragonPart(EnderDragon parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parentMob = parent;
    }
}
