// Stand-in for Minecraft's CompoundTag: named NBT values (type 10) kept in an insertion-ordered map.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }

    public void m_128376_(String key, short value) { tags.put(key, new NumericTag(2, value)); }

    public void m_128405_(String key, int value) { tags.put(key, new NumericTag(3, value)); }

    public void m_128356_(String key, long value) { tags.put(key, new NumericTag(4, value)); }

    public void m_128347_(String key, double value) { tags.put(key, new NumericTag(6, value)); }

    public void m_128379_(String key, boolean value) { tags.put(key, new NumericTag(1, (byte) (value ? 1 : 0))); }

    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }

    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    public void m_128362_(String key, UUID value) { tags.put(key, NbtUtils.m_129226_(value)); }

    public Tag m_128423_(String key) { return tags.get(key); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /**
     * Only an exact type id matches here; Minecraft's CompoundTag also treats type 99 as any
     * numeric tag.
     */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.m_7060_() == type;
    }

    public void m_128473_(String key) { tags.remove(key); }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value() : 0;
    }

    public int m_128451_(String key) { return number(key).intValue(); }

    public long m_128454_(String key) { return number(key).longValue(); }

    public double m_128459_(String key) { return number(key).doubleValue(); }

    public boolean m_128471_(String key) { return number(key).byteValue() != 0; }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.value : new int[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == elementType)) return list;
        return new ListTag();
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.value.length == 4;
    }

    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); }

    @Override public byte m_7060_() { return 10; }

    /**
     * Keys come out in insertion order and unquoted; Minecraft's SNBT text sorts keys and quotes
     * those that need it.
     */
    @Override public String m_7916_() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() == 1 ? "" : ",").append(k).append(':').append(v));
        return b.append('}').toString();
    }

    @Override public String toString() { return m_7916_(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }
}
