// Stand-in for Minecraft's numeric NBT tags (byte 1, short 2, int 3, long 4, float 5, double 6) in one class.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte type;
    private final Number value;

    NumericTag(int type, Number value) {
        this.type = (byte) type;
        this.value = value;
    }

    public Number value() { return value; }

    @Override public byte m_7060_() { return type; }

    @Override public String m_7916_() { return value.toString(); }

    @Override public String toString() { return m_7916_(); }

    @Override public boolean equals(Object o) {
        return o instanceof NumericTag n && n.type == type && n.value.equals(value);
    }

    @Override public int hashCode() { return type * 31 + value.hashCode(); }
}
