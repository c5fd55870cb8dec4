// Stand-in for Minecraft's Stats: the custom stat type and the custom stat ids the mod reads (deaths).
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("minecraft.custom");
    public static final ResourceLocation f_12935_ = new ResourceLocation("minecraft", "deaths");
}
