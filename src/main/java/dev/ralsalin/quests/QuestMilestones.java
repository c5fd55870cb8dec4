package dev.ralsalin.quests;

import dev.ralsalin.state.RunStateManager;

import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Grants ralsalin milestone advancements (criterion {@code "milestone"}) for crafting Lucky Block variants and for respawning after a death.
 */
@Mod.EventBusSubscriber(modid = "ralsalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class QuestMilestones {

    /** Lucky Block variants in the {@code lucky} namespace whose crafting awards a milestone. */
    private static final Set<String> BLOCKS = Set.of("lucky_block", "amongus_lucky_block",
            "desert_lucky_block", "elemental_lucky_block", "fire_lucky_block", "pink_lucky_block",
            "summer_lucky_block", "water_lucky_block");

    private QuestMilestones() {
    }

    /**
     * Awards {@code craft/<variant>} to a participant, unless the crafting grid still holds the same item.
     */
    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        // Players failing either check in participant get nothing, even when they are on the
        // roster.
        if (!(event.getEntity() instanceof ServerPlayer player) || !participant(player)) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(event.getCrafting().m_41720_());
        // Only ids in the lucky namespace whose path is in BLOCKS count; another namespace with
        // the same path is ignored.
        if (id == null || !"lucky".equals(id.m_135827_()) || !BLOCKS.contains(id.m_135815_())) {
            return;
        }
        // Any slot of the event's inventory holding the crafted item suppresses the award; an
        // empty inventory never blocks it.
        for (int slot = 0; slot < event.getInventory().m_6643_(); slot++) {
            if (event.getInventory().m_8020_(slot).m_150930_(event.getCrafting().m_41720_())) {
                return;
            }
        }
        award(player, "craft/" + id.m_135815_());
    }

    /**
     * Awards {@code you_died} when a roster member respawns after a death; respawning after leaving the End does not count.
     */
    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        // Unlike crafting, only roster membership is checked here, not the two player checks in
        // participant.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RunStateManager manager = RunStateManager.get(player.m_20194_());
        // No award when there is no run-state manager.
        if (manager != null && manager.state().roster.contains(player.m_20148_())) {
            award(player, "you_died");
        }
    }

    private static boolean participant(ServerPlayer player) {
        // Either check excludes the player before the roster is read.
        if (player.m_7500_() || player.m_5833_()) {
            return false;
        }
        RunStateManager manager = RunStateManager.get(player.m_20194_());
        return manager != null && manager.state().roster.contains(player.m_20148_());
    }

    private static void award(ServerPlayer player, String path) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("ralsalin", path));
        // An unknown advancement id is skipped silently; only the "milestone" criterion is
        // awarded.
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "milestone");
        }
    }
}
