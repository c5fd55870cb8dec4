// Stand-in for Minecraft's CommandSourceStack: who runs a command (server, optional entity, permission level, name) and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String name;

    /** output may be null: replies then go to the entity's system messages when it is a ServerPlayer. */
    public CommandSourceStack(Consumer<Component> output, MinecraftServer server, Entity entity, int permissionLevel, String name) {
        this.output = output;
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.name = name;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public Entity m_81373_() { return entity; }

    public MinecraftServer m_81377_() { return server; }

    public String m_81368_() { return name; }

    /** sendSuccess; broadcastToOps also shows "[name: text]" to the other operators online. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        send(text);
        if (!broadcastToOps || server == null) return;
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            if (op != entity && op.m_20310_(1)) {
                op.m_213846_(Component.m_237113_("[" + name + ": " + text.getString() + "]").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    /** sendFailure: the text in red. */
    public void m_81352_(Component message) {
        send(Component.m_237113_(message.getString()).m_130940_(ChatFormatting.RED));
    }

    private void send(Component text) {
        if (output != null) output.accept(text);
        else if (entity instanceof ServerPlayer player) player.m_213846_(text);
    }
}
