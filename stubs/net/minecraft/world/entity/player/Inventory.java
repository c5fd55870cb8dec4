// Stand-in for Minecraft's Inventory: a player's slots 0-35 (main), 36-39 (armor) and 40 (offhand).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    /** The selected hotbar slot (0-8). */
    public int selected;

    @Override public int m_6643_() { return 41; }

    private List<ItemStack> listFor(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_; }

    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override public ItemStack m_8020_(int slot) { return listFor(slot).get(indexFor(slot)); }

    @Override public void m_6836_(int slot, ItemStack stack) { listFor(slot).set(indexFor(slot), stack); }

    /** Moves as much of the stack as fits into the main slots (same items first, then empty slots); true if any moved. */
    public boolean m_36054_(ItemStack stack) {
        // Only the main slots are filled, in order, whereas Minecraft first tries the selected
        // hotbar slot and the offhand when they hold the same item.
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (ItemStack slot : f_35974_) {
            if (stack.m_41619_()) break;
            if (slot.m_41619_() || !ItemStack.m_150942_(slot, stack)) continue;
            int moved = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
            if (moved > 0) {
                slot.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (!f_35974_.get(i).m_41619_()) continue;
            ItemStack placed = stack.m_41777_();
            int moved = Math.min(stack.m_41613_(), placed.m_41741_());
            placed.m_41764_(moved);
            f_35974_.set(i, placed);
            stack.m_41774_(moved);
        }
        return stack.m_41613_() < before;
    }

    /** Empties every slot, returning the stacks that were there. */
    public List<ItemStack> removeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (int slot = 0; slot < m_6643_(); slot++) {
            if (!m_8020_(slot).m_41619_()) out.add(m_8020_(slot));
            m_6836_(slot, ItemStack.f_41583_);
        }
        return out;
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (int slot = 0; slot < m_6643_(); slot++) {
            if (m_8020_(slot).m_41619_()) continue;
            CompoundTag tag = m_8020_(slot).m_41739_(new CompoundTag());
            // Slots are stored as plain indices 0-40 here, while Minecraft writes a byte slot that
            // numbers armour from 100 and the offhand from 150.
            tag.m_128405_("Slot", slot);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int slot = 0; slot < m_6643_(); slot++) m_6836_(slot, ItemStack.f_41583_);
        for (Tag tag : list) {
            CompoundTag item = (CompoundTag) tag;
            m_6836_(item.m_128451_("Slot"), ItemStack.m_41712_(item));
        }
    }
}
