/*
 * Supplies the editor icon for each of the four companion task types by wrapping a fixed item in
 * an FTB Library item icon. If building that icon throws, an empty icon is returned instead, so
 * registration goes on without one.
 */
package dev.ralsalin.quests;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftblibrary.icon.ItemIcon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/** Item icons for the companion tasks' editor renderer slots. */
public final class TaskIcons {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set on the first failure so later failures return the empty icon without logging again;
     * nothing here resets it.
     */
    private static boolean warned = false;

    private TaskIcons() {}

    public static Icon livesStatus() { return item(Items.f_42747_); }

    public static Icon lifeExchange() { return item(Items.f_42616_); }

    public static Icon bonusLife() { return item(Items.f_42436_); }

    public static Icon victory() { return item(Items.f_42104_); }

    private static Icon item(Item item) {
        // Catching Throwable rather than Exception also covers linkage errors raised when the
        // helper method is absent.
        try {
            return ItemIcon.getItemIcon(new ItemStack(item));
        } catch (Throwable t) {
            // builds without the ItemIcon helper: leave the slot blank, never fail registration
            if (!warned) {
                warned = true;
                LOGGER.warn("[ralsalin] ItemIcon.getItemIcon is not available in this FTB Library build;"
                        + " companion task types will register without an editor icon.", t);
            }
            return Icon.empty();
        }
    }
}
