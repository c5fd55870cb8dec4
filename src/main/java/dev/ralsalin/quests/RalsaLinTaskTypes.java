/*
 * Registers the four companion task types with FTB Quests, each with its task constructor and icon
 * factory, and exposes the resulting TaskType handles. The task classes return these handles from
 * getType. register runs at most once. isRegistered tells whether every handle was actually filled
 * in.
 */
package dev.ralsalin.quests;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Registration of ralsalin's companion FTB Quests task types. Clients must know the same four ids, or decoding the quest file fails.
 */
public final class RalsaLinTaskTypes {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceLocation LIVES_STATUS_ID = new ResourceLocation("ralsalin", "lives_status");
    public static final ResourceLocation LIFE_EXCHANGE_ID = new ResourceLocation("ralsalin", "life_exchange");
    public static final ResourceLocation BONUS_LIFE_ID = new ResourceLocation("ralsalin", "bonus_life");
    public static final ResourceLocation VICTORY_ID = new ResourceLocation("ralsalin", "victory");

    /**
     * These stay null until their TaskTypes.register call succeeds.
     */
    public static TaskType LIVES_STATUS;
    public static TaskType LIFE_EXCHANGE;
    public static TaskType BONUS_LIFE;
    public static TaskType VICTORY;

    /**
     * This flag only records that register was attempted, not that it succeeded.
     */
    private static boolean registered = false;

    private RalsaLinTaskTypes() {
    }

    /**
     * Registers the four task types. Only the first call does anything, even if that attempt failed.
     */
    public static synchronized void register() {
        // synchronized together with this check means concurrent callers never register twice.
        if (registered) {
            return;
        }
        // The flag is set before the try, so a failed attempt is not retried. If the third call
        // throws, the first two handles stay set and the last two stay null.
        registered = true;
        try {
            LIVES_STATUS = TaskTypes.register(LIVES_STATUS_ID, LivesStatusTask::new, TaskIcons::livesStatus);
            LIFE_EXCHANGE = TaskTypes.register(LIFE_EXCHANGE_ID, LifeExchangeTask::new, TaskIcons::lifeExchange);
            BONUS_LIFE = TaskTypes.register(BONUS_LIFE_ID, BonusLifeTask::new, TaskIcons::bonusLife);
            VICTORY = TaskTypes.register(VICTORY_ID, VictoryTask::new, TaskIcons::victory);
            LOGGER.info("[ralsalin] Registered FTB Quests task types: {}, {}, {}, {}",
                    LIVES_STATUS_ID, LIFE_EXCHANGE_ID, BONUS_LIFE_ID, VICTORY_ID);
        } catch (Throwable t) {
            // The error is logged, not rethrown, so startup continues without the task types.
            LOGGER.error("[ralsalin] ***** Could not register the companion FTB Quests task types. The quest book will show "
                    + "placeholders for ralsalin:* tasks and clients WILL fail to decode the quest file. "
                    + "Check that ftbquests 2001.4.x is present. *****", t);
        }
    }

    public static boolean isRegistered() {
        // Example: after a failure at BONUS_LIFE, LIVES_STATUS and LIFE_EXCHANGE are non-null but
        // this returns false.
        return LIVES_STATUS != null && LIFE_EXCHANGE != null && BONUS_LIFE != null && VICTORY != null;
    }
}
