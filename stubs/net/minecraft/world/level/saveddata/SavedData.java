// Stand-in for Minecraft's SavedData: a named piece of world data that writes itself into NBT.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    /** Writes this data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);
}
