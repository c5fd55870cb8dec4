// Stand-in for Minecraft's AttributeInstance: one entity's value of an attribute (base value, no modifiers).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void m_22100_(double value) { baseValue = value; }

    public double getValue() { return baseValue; }

    @Override public String toString() { return attribute + "=" + baseValue; }
}
