// Stand-in for Minecraft's CommandBuildContext: handed to argument types at registration; items resolve through the registries.
package net.minecraft.commands;

public class CommandBuildContext {
}
