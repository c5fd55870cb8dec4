/*
 * Clips damage to the End's fight dragon in two Forge stages: hurt and then damage. Both handlers
 * ask capFor for a ceiling and lower the event amount only when it exceeds that ceiling. capFor
 * returns −1 whenever the cap does not apply: another entity, the feature disabled, a client
 * level, another dimension, no fight, a different dragon or an out-of-range fraction.
 */
package dev.ralsalin.combat;

import com.mojang.logging.LogUtils;

import dev.ralsalin.config.RalsaLinConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Caps each hit on the End's fight dragon at a configured fraction of its max health.
 *
 * <p>The fraction comes from {@code RalsaLinConfig.dragonCapPct()}; values outside (0, 1)
 * disable the cap. Damage above the ceiling is clipped.</p>
 */
@Mod.EventBusSubscriber(modid = "ralsalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DragonGovernor {

    private static final Logger LOGGER = LogUtils.getLogger();

    private DragonGovernor() {
    }

    /**
     * LOWEST priority runs this after other handlers have changed the amount, so their increases
     * are clipped too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        float cap = capFor(event.getEntity());
        // −1 is the "no cap" sentinel; a real ceiling is never below 0.5, so a negative value
        // cannot be mistaken for a cap.
        if (cap < 0) return;
        if (event.getAmount() > cap) {
            LOGGER.debug("[ralsalin] Dragon governor (hurt): {} -> {} from {}",
                    event.getAmount(), cap, event.getSource().m_19385_());
            event.setAmount(cap);
        }
    }

    /**
     * Clipping again at the damage stage also holds the ceiling for amounts that were raised after
     * the hurt event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        float cap = capFor(event.getEntity());
        if (cap < 0) return;
        if (event.getAmount() > cap) {
            LOGGER.debug("[ralsalin] Dragon governor (damage): {} -> {} from {}",
                    event.getAmount(), cap, event.getSource().m_19385_());
            event.setAmount(cap);
        }
    }

    /** Returns the per-hit ceiling, or -1 if the cap does not apply. */
    static float capFor(LivingEntity entity) {
        if (!(entity instanceof EnderDragon dragon)) return -1f;
        if (!RalsaLinConfig.dragonGovernorEnabled()) return -1f;
        Level level = dragon.m_9236_();
        if (level.m_5776_()) return -1f;
        if (level.m_46472_() != Level.f_46430_) return -1f;
        if (!(level instanceof ServerLevel serverLevel)) return -1f;
        EndDragonFight fight = serverLevel.m_8586_();
        if (fight == null) return -1f;
        UUID fightDragon = fight.m_288211_();
        // Only the dragon whose UUID matches the fight's recorded dragon is capped; any other
        // EnderDragon in the End takes full damage.
        if (fightDragon == null || !fightDragon.equals(dragon.m_20148_())) return -1f;
        double pct = RalsaLinConfig.dragonCapPct();
        // A fraction of 0 or 1, or anything beyond them, turns the cap off rather than blocking
        // all damage or capping at full health.
        if (pct <= 0 || pct >= 1) return -1f;
        // Example: max health 200 and pct 0.1 give a 20-point ceiling; max 2 and pct 0.1 would
        // give 0.2, which is raised to the 0.5 floor.
        return (float) Math.max(0.5, dragon.m_21233_() * pct);
    }
}
