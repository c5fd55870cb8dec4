// Stand-in for Minecraft's ArmorItem: a wearable item for one armour slot.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public enum Type { HELMET, CHESTPLATE, LEGGINGS, BOOTS }

    private final Type type;

    public ArmorItem(Type type, Properties properties) {
        super(properties.m_41487_(1));
        this.type = type;
    }
}
