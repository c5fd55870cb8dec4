// Stand-in for Minecraft's WorldBorder: a square border given by centre and side length.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public double centerX;
    public double centerZ;
    public double size = 5.9999968E7;

    /** Whether the box lies inside the border. */
    public boolean m_61935_(AABB box) {
        double half = size / 2;
        return box.f_82291_ > centerX - half && box.f_82288_ < centerX + half
                && box.f_82293_ > centerZ - half && box.f_82290_ < centerZ + half;
    }
}
