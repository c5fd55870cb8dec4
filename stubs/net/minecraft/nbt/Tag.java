// Stand-in for Minecraft's Tag: one NBT value with a type id (1 byte .. 11 int array) and a string form.
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_();

    String m_7916_();
}
