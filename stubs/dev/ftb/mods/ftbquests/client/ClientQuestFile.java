// Stand-in for FTB Quests' ClientQuestFile: the client's copy of the quest file with its own team's data, and the quest book.
package dev.ftb.mods.ftbquests.client;

import java.util.UUID;

import dev.ftb.mods.ftbquests.quest.BaseQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClientQuestFile extends BaseQuestFile {
    public static ClientQuestFile INSTANCE;

    public final TeamData self;

    public ClientQuestFile(UUID selfTeam) {
        self = getOrCreateTeamData(selfTeam);
    }

    public static boolean exists() {
        return INSTANCE != null;
    }

    public static void openGui() {
        Minecraft.m_91087_().m_91152_(new QuestScreen(INSTANCE));
    }

    /** The quest book: every task's icon in a row, 20 pixels apart. */
    public static class QuestScreen extends Screen {
        public final ClientQuestFile file;

        QuestScreen(ClientQuestFile file) {
            super(Component.m_237113_("Quests"));
            this.file = file;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            int x = 8;
            for (Task t : file.getAllTasks()) {
                t.drawGUI(file.self, graphics, x, 24, 16, 16);
                x += 20;
            }
            super.m_88315_(graphics, mouseX, mouseY, partial);
        }
    }
}
