// Stand-in for Forge's LivingConversionEvent: fired when a mob is about to convert into another type.
package net.minecraftforge.event.entity.living;

import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class LivingConversionEvent extends LivingEvent {
    public LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    /** Before the conversion; canceling it stops the conversion, and the timer setter delays the next try. */
    public static class Pre extends LivingConversionEvent {
        private final Consumer<Integer> timer;

        public Pre(LivingEntity entity, EntityType<?> outcome, Consumer<Integer> timer) {
            super(entity);
            this.timer = timer;
        }

        public void setConversionTimer(int ticks) {
            timer.accept(ticks);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
