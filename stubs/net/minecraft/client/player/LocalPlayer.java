// Stand-in for Minecraft's LocalPlayer: the client's own player, with the game mode and permission level the server last reported and the messages shown to it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    public GameType gameMode = GameType.SURVIVAL;
    public int permissionLevel;
    public final List<Component> chat = new ArrayList<>();
    public Component actionBar;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) this.actionBar = message;
        else chat.add(message);
    }
}
