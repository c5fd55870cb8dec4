// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and block breaking by that player.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType m_9290_() { return gameModeForPlayer; }

    void set(GameType type) { gameModeForPlayer = type; }

    /** The player breaks the block: adventure and spectator players cannot; outside creative the block's harvest runs. */
    public boolean m_9280_(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || gameModeForPlayer == GameType.ADVENTURE || gameModeForPlayer == GameType.SPECTATOR) return false;
        ItemStack tool = player.m_150109_().m_8020_(player.m_150109_().selected).m_41777_();
        boolean removed = state.onDestroyedByPlayer(level, pos, player, true, level.m_6425_(pos));
        if (removed && gameModeForPlayer != GameType.CREATIVE) state.m_60734_().m_6240_(level, player, pos, state, null, tool);
        return removed;
    }
}
