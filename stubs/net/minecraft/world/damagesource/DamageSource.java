// Stand-in for Minecraft's DamageSource: what hurt an entity (a message id and the attacking entity, if any).
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String msgId;
    private final Entity attacker;

    public DamageSource(String msgId, Entity attacker) {
        this.msgId = msgId;
        this.attacker = attacker;
    }

    public String m_19385_() { return msgId; }

    /** death.attack.<id> with the victim's name, and the attacker's when there is one. */
    public Component m_6157_(LivingEntity victim) {
        return attacker == null ? Component.m_237110_("death.attack." + msgId, victim.name())
                : Component.m_237110_("death.attack." + msgId, victim.name(), attacker.name());
    }

    @Override public String toString() { return "DamageSource(" + msgId + ")"; }
}
