// Stand-in for Forge's FakePlayer: a server player with no client behind it, used by code and tests; dying does nothing.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
    }

    /** die: a fake player never dies. */
    @Override
    public void m_6667_(DamageSource source) {
    }
}
