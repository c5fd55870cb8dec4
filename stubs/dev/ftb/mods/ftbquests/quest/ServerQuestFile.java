// Stand-in for FTB Quests' ServerQuestFile: the server's quest file, with the player a change is made for.
package dev.ftb.mods.ftbquests.quest;

import java.util.Collection;

import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ServerQuestFile extends BaseQuestFile {
    public static ServerQuestFile INSTANCE;

    ServerPlayer currentPlayer;

    /** Every FTB team has its data here, made when first needed. */
    @Override
    public Collection<TeamData> getAllTeamData() {
        if (FTBTeamsAPI.api().isManagerLoaded()) {
            for (Team t : FTBTeamsAPI.api().getManager().getTeams()) getOrCreateTeamData(t.getId());
        }
        return super.getAllTeamData();
    }

    public void withPlayerContext(ServerPlayer player, Runnable action) {
        ServerPlayer previous = currentPlayer;
        currentPlayer = player;
        try {
            action.run();
        } finally {
            currentPlayer = previous;
        }
    }

    /** Lets the player's tasks check themselves: on login (checkOnLogin) or every autoSubmitOnPlayerTick() ticks. */
    public void submitTasks(ServerPlayer player, boolean login, long tick) {
        TeamData data = TeamData.get(player);
        if (data == null) return;
        for (Task t : getAllTasks()) {
            int every = t.autoSubmitOnPlayerTick();
            if (!data.isCompleted(t) && (login ? t.checkOnLogin() : every > 0 && tick % every == 0)) {
                withPlayerContext(player, () -> t.submitTask(data, player, ItemStack.f_41583_));
            }
        }
    }
}
