// Stand-in for Minecraft's Difficulty: the game difficulties.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, NORMAL, HARD
}
