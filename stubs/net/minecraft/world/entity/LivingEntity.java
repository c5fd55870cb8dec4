// Stand-in for Minecraft's LivingEntity: health, max-health attribute, equipment, and hurt -> death -> drops with the Forge events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    protected boolean dead;
    protected int deathTime;

    public LivingEntity(EntityType<?> type, Level level, double maxHealth) {
        super(type, level);
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_, maxHealth));
        health = (float) maxHealth;
    }

    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    public float m_21223_() { return health; }

    public float m_21233_() { return (float) attributes.get(Attributes.f_22276_).getValue(); }

    public void m_21153_(float health) { this.health = Math.max(0, Math.min(health, m_21233_())); }

    public float m_6103_() { return absorption; }

    public boolean m_21224_() { return health <= 0; }

    @Override
    public boolean m_6084_() { return !isRemoved() && !m_21224_(); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** Hurts the entity: LivingHurtEvent and LivingDamageEvent may change or cancel the amount; reaching 0 health dies. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (isRemoved() || m_21224_()) return false;
        // Any hit during the cooldown is dropped here, whereas Minecraft still applies the part of
        // a bigger hit that exceeds the last one.
        if (f_19802_ > 10 && !"genericKill".equals(source.m_19385_())) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage)) return false;
        f_19802_ = 20;
        // Armour, resistance and absorption never reduce the damage in this stub, unlike
        // Minecraft, where absorption soaks up damage first.
        if (damage.getAmount() > 0) m_21153_(health - damage.getAmount());
        if (m_21224_()) m_6667_(source);
        return true;
    }

    public void m_6074_() { m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE); }

    /** Death: a canceled LivingDeathEvent keeps the entity; otherwise it drops its loot. */
    public void m_6667_(DamageSource source) {
        if (isRemoved() || dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this))) return;
        dead = true;
        dropAllDeathLoot(source);
    }

    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        addDeathDrops(drops);
        // Looting level is fixed at 0 and recently-hit at true here, where Forge passes the
        // killer's looting and whether a player hit recently.
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, 0, true);
        if (!MinecraftForge.EVENT_BUS.post(event)) for (ItemEntity item : event.getDrops()) level.m_7967_(item);
    }

    /** Extra items a subclass drops on death. */
    protected void addDeathDrops(List<ItemEntity> drops) {
    }

    @Override
    public void tick() {
        super.tick();
        if (m_21224_()) tickDeath();
    }

    /** 20 ticks after death the body is removed. */
    protected void tickDeath() {
        if (++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128347_("Health", health);
        tag.m_128347_("MaxHealth", m_21233_());
        tag.m_128347_("AbsorptionAmount", absorption);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128441_("MaxHealth")) attributes.get(Attributes.f_22276_).m_22100_(tag.m_128459_("MaxHealth"));
        if (tag.m_128441_("Health")) health = (float) tag.m_128459_("Health");
        absorption = (float) tag.m_128459_("AbsorptionAmount");
    }
}
