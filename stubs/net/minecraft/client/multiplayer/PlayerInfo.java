// Stand-in for Minecraft's PlayerInfo: a player-list entry whose skin texture is named after the profile id.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final ResourceLocation skin;

    public PlayerInfo(UUID profileId) {
        skin = new ResourceLocation("minecraft", "skins/" + profileId);
    }

    public ResourceLocation m_105337_() {
        return skin;
    }
}
