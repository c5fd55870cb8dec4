// Stand-in for Minecraft's BlockEntity: extra data attached to a placed block (none of the mod's blocks has one).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
