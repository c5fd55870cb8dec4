// Stand-in host's FTB Quests part: the quest file the console serves, the local client's copy of it, FTB Quests' login/tick hooks, crafting.
package host;

import java.awt.image.BufferedImage;
import java.util.List;

import dev.ftb.mods.ftblibrary.ui.Button;
import dev.ftb.mods.ftblibrary.util.TooltipList;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.BaseQuestFile;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class HostQuests {
    /** The quest whose completion QuestPresentation requires before a bonus life: here, hold 8 gold ingots. */
    public static final long PREREQUISITE = 2306125583702032384L;

    private HostQuests() {
    }

    /** Quest 1 holds one task of each ralsalin: type (ids 100, 101, ...); the prerequisite quest holds an item task. */
    static void fill(BaseQuestFile file) {
        Quest quest = file.addQuest(1L);
        long id = 100L;
        for (TaskType type : TaskTypes.TYPES.values()) {
            if (type.getId().m_135827_().equals("ralsalin")) file.addTask(quest, id++, type.getId());
        }
        ItemTask gold = (ItemTask) file.addTask(file.addQuest(PREREQUISITE), id, new ResourceLocation("ftbquests", "item"));
        gold.item = Items.f_42417_;
        gold.count = 8L;
    }

    /** The client's copy follows its player's team (made anew when the team changes) and that team's progress. */
    static void syncClient(ServerPlayer player) {
        TeamData data = TeamData.get(player);
        if (data == null) return;
        if (ClientQuestFile.INSTANCE == null || !ClientQuestFile.INSTANCE.self.getTeamId().equals(data.getTeamId())) {
            ClientQuestFile.INSTANCE = new ClientQuestFile(data.getTeamId());
            fill(ClientQuestFile.INSTANCE);
        }
        List<Task> tasks = ServerQuestFile.INSTANCE.getAllTasks(), copies = ClientQuestFile.INSTANCE.getAllTasks();
        for (int i = 0; i < tasks.size(); i++) ClientQuestFile.INSTANCE.self.setProgress(copies.get(i), data.getProgress(tasks.get(i)));
    }

    /** Prints each task of the client's copy: type, done, button text, icon badge, then its tooltip lines. */
    static void show() {
        ClientQuestFile file = ClientQuestFile.INSTANCE;
        if (file == null) throw new IllegalStateException("No client quest file");
        for (Task t : file.getAllTasks()) {
            TooltipList tooltip = new TooltipList();
            t.addMouseOverText(tooltip, file.self);
            GuiGraphics icon = new GuiGraphics(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), 1);
            t.drawGUI(file.self, icon, 0, 0, 16, 16);
            System.out.println(t.getType().getId() + (file.self.isCompleted(t) ? " [done]" : "") + "  button [" + t.getButtonText().getString()
                    + "]  badge [" + String.join(" ", icon.drawnText) + "]");
            for (Component line : tooltip.lines) System.out.println("  " + line.getString());
        }
    }

    /** The local client clicks the button of its task of that type (path or full id). */
    static void click(String type) {
        ClientQuestFile file = ClientQuestFile.INSTANCE;
        Task task = file == null ? null : file.getAllTasks().stream().filter(t -> t.getType().getId().toString().equals(type)
                || t.getType().getId().m_135815_().equals(type)).findFirst().orElse(null);
        if (task == null) throw new IllegalArgumentException("No task of type " + type);
        System.out.println("Clicked [" + task.getButtonText().getString() + "] of " + task.getType().getId());
        task.onButtonClicked(new Button(task.getButtonText()), true);
    }

    /** The player crafts the item in the inventory grid (modelled without ingredients): ItemCraftedEvent fires, the item goes to the inventory. */
    static void craft(ServerPlayer player, String item) {
        ResourceLocation id = ResourceLocation.m_135820_(item);
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item " + item);
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack.m_41777_(), new TransientCraftingContainer(player.f_36095_, 2, 2)));
        player.m_150109_().m_36054_(stack);
        System.out.println(player.m_36316_().getName() + " crafted " + id);
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (ServerQuestFile.INSTANCE != null && event.getEntity() instanceof ServerPlayer p) {
            ServerQuestFile.INSTANCE.submitTasks(p, true, p.f_8924_.m_129921_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ServerQuestFile.INSTANCE == null) return;
        for (ServerPlayer p : List.copyOf(event.getServer().m_6846_().m_11314_())) {
            ServerQuestFile.INSTANCE.submitTasks(p, false, event.getServer().m_129921_());
        }
    }
}
