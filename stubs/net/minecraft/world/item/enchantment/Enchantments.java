// Stand-in for Minecraft's Enchantments: the vanilla enchantments the mod names.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final Enchantment f_44965_ = of("protection");
    public static final Enchantment f_44977_ = of("sharpness");
    public static final Enchantment f_44982_ = of("looting");
    public static final Enchantment f_44984_ = of("efficiency");
    public static final Enchantment f_44986_ = of("unbreaking");
    public static final Enchantment f_44988_ = of("power");

    /**
     * Only an id: no level cap, rarity or slot rules.
     */
    private static Enchantment of(String path) {
        return new Enchantment(new ResourceLocation("minecraft", path));
    }
}
