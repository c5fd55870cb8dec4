// Stand-in for Minecraft's Direction: the face of a block (only UP is used by the mod).
package net.minecraft.core;

public enum Direction {
    UP
}
