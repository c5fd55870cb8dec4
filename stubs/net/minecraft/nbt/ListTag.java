// Stand-in for Minecraft's ListTag: an ordered NBT list (type 9) whose elements all share one type id.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte elementType;

    public byte m_7264_() { return elementType; }

    void setElementType(byte type) { elementType = type; }

    @Override public Tag get(int index) { return list.get(index); }

    @Override public int size() { return list.size(); }

    @Override public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    @Override public Tag set(int index, Tag tag) {
        accept(tag);
        return list.set(index, tag);
    }

    @Override public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) elementType = 0;
        return removed;
    }

    private void accept(Tag tag) {
        if (elementType == 0 || list.isEmpty()) elementType = tag.m_7060_();
        else if (tag.m_7060_() != elementType)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + elementType);
    }

    @Override public byte m_7060_() { return 9; }

    @Override public String m_7916_() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }

    @Override public String toString() { return m_7916_(); }
}
