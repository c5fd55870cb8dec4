// Stand-in for Minecraft's InventoryMenu: a player's inventory screen; broadcasts slot changes by state id.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu {
    /** Main 0-35, armour 36-39, offhand 40. */
    private static final int SLOTS = 41;

    private final Inventory inventory;
    /** What the client was last sent, per slot. */
    private final List<ItemStack> remoteSlots = new ArrayList<>(Collections.nCopies(SLOTS, ItemStack.f_41583_));
    /** Bumped on every change sent to the client. */
    private int stateId;

    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
    }

    /** Sends the slots that changed since the last broadcast. */
    public void m_38946_() {
        boolean changed = false;
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack now = inventory.m_8020_(slot);
            ItemStack sent = remoteSlots.get(slot);
            if (now.m_41613_() != sent.m_41613_() || !ItemStack.m_150942_(now, sent)) {
                remoteSlots.set(slot, now.m_41777_());
                changed = true;
            }
        }
        if (changed) stateId++;
    }
}
