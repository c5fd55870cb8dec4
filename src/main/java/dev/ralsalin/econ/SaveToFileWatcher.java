package dev.ralsalin.econ;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A one-shot listener for Forge's {@link PlayerEvent.SaveToFile}, filtered by player UUID:
 * {@link #arm} before triggering a save, then {@link #fired} reports whether that specific player's save
 * event arrived (consuming the arm).
 */
@Mod.EventBusSubscriber(modid = "ralsalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SaveToFileWatcher {

    private SaveToFileWatcher() {}

    /** Target UUID; null = watcher disarmed. {@code volatile} since the save event may be observed from
     *  another thread. */
    private static volatile UUID armedFor = null;

    /** Set once the armed UUID's save has arrived, until {@link #fired} consumes it. */
    private static volatile boolean fired = false;

    /** Arm the watcher for {@code uuid}: the next {@code PlayerEvent.SaveToFile} for that player sets the
     *  {@link #fired} flag. Clears any earlier arm. Must be called BEFORE triggering the save. */
    public static void arm(UUID uuid) {
        armedFor = uuid;
        // Clears a flag left over from an earlier arm.
        fired = false;
    }

    /** Whether {@code uuid}'s save has arrived since {@link #arm}; consumes the arm (disarms). */
    public static boolean fired(UUID uuid) {
        // Both the flag and the UUID must match, so a flag set for another armed player reads
        // false.
        boolean result = fired && uuid.equals(armedFor);
        // The watcher disarms whatever the result, so each arm answers at most once.
        armedFor = null;
        fired = false;
        return result;
    }

    @SubscribeEvent
    public static void onSaveToFile(PlayerEvent.SaveToFile event) {
        // The field is read once so the null check and the comparison use the same value.
        UUID armed = armedFor;
        if (armed == null) return;
        Player player = event.getEntity();
        // Save events for other players are ignored.
        if (player != null && armed.equals(player.m_20148_())) {
            fired = true;
        }
    }
}
