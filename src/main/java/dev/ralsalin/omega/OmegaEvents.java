/*
 * Runs an Omega block opening for one player. open checks that the player may use it, draws a
 * weighted OmegaRoll and announces it, then pays favorable non-fight rolls at once or queues a
 * Pending task. The server tick handler runs that task when it is due, but discards it if the run
 * is no longer active or its id has changed. Champion fights tag their mob with the roll name in
 * persistent data. The conversion and drop handlers read that tag to keep the champion from
 * converting and to pay its rewards once.
 */
package dev.ralsalin.omega;

import static dev.ralsalin.omega.OmegaRoll.AXE_CHAMPION;
import static dev.ralsalin.omega.OmegaRoll.EVOKER_CHAMPION;
import static dev.ralsalin.omega.OmegaRoll.HUSK_CHAMPION;
import static dev.ralsalin.omega.OmegaRoll.RAVAGER_CHAMPION;

import com.mojang.logging.LogUtils;

import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "ralsalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OmegaEvents {
    /**
     * Persistent-data key on a champion mob; its value is the OmegaRoll name, written by execute
     * and read back by preserveChampion and championDrops.
     */
    private static final String PRIZE = "ralsalinOmegaPrize";
    /**
     * Queued delayed rolls for each server, keyed by instance identity; tick removes a server's
     * entry once its list empties, and stopped removes it outright.
     */
    private static final Map<MinecraftServer, List<Pending>> PENDING = new IdentityHashMap<>();

    private OmegaEvents() {}

    /**
     * Gate for both opening and the craft advancement: the player must be in survival mode, a run
     * manager must exist with effective state ACTIVE, and the player's UUID must be in the run
     * roster.
     */
    public static boolean canOpen(ServerPlayer player) {
        RunStateManager manager = RunStateManager.get(player.m_20194_());
        return player.f_8941_.m_9290_() == GameType.SURVIVAL
                && manager != null
                && manager.effectiveState() == RunState.State.ACTIVE
                && manager.state().roster.contains(player.m_20148_());
    }

    public static void open(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (!canOpen(player)) return;
        // Draws 0..99 from the level random, exactly the range fromRoll accepts.
        OmegaRoll roll = OmegaRoll.fromRoll(level.f_46441_.m_188503_(100));
        announce(level, pos, roll.title, roll.favorable
                ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.RED);
        // Needs no null check, because canOpen above returned false when the manager was null.
        var manager = RunStateManager.get(level.m_7654_());
        LogUtils.getLogger().info("[ralsalin/omega] {} opened Omega at {} {}: {}",
                player.m_36316_().getName(),
                level.m_46472_().m_135782_(), pos, roll);
        // Relies on enum order: every constant up to SHARED_LIFE is favorable, so this branch pays
        // favorable non-fight rolls at once. Fights and all disasters are queued with the current
        // run id, due 60 ticks from now, which matches the 3 seconds in the disaster titles.
        if (roll.ordinal() <= OmegaRoll.SHARED_LIFE.ordinal() && !isFight(roll)) {
            if (roll == OmegaRoll.SHARED_LIFE) {
                // At Integer.MAX_VALUE the increment would wrap to a negative value, so the life
                // is skipped, although the announcement has already gone out.
                if (manager.state().bonusLives == Integer.MAX_VALUE) return;
                manager.mutate("Omega miracle: +1 shared bonus life for " + player.m_20148_(),
                        s -> s.bonusLives++);
                LuckyTweaksBridge.broadcast(level.m_7654_());
                RalsaLinNet.syncAll(level.m_7654_());
            } else drop(level, pos, rewards(roll));
        } else PENDING.computeIfAbsent(level.m_7654_(), ignored -> new ArrayList<>()).add(
                new Pending(level, pos.m_7949_(), player.m_20148_(), manager.state().runId, roll,
                        level.m_7654_().m_129921_() + 60));
    }

    /**
     * Awards the "milestone" criterion of ralsalin:craft/omega_lucky_block when an eligible player
     * crafts the Omega item; if the advancement lookup yields null, nothing happens.
     */
    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && canOpen(player)
                && event.getCrafting().m_150930_(OmegaContent.ITEM.get()))
            Optional.ofNullable(player.m_20194_().m_129889_().m_136041_(
                    new ResourceLocation("ralsalin", "craft/omega_lucky_block")))
                    .ifPresent(advancement -> player.m_8960_()
                            .m_135988_(advancement, "milestone"));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so queued tasks are checked once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        List<Pending> tasks = PENDING.get(event.getServer());
        if (tasks == null) return;
        RunStateManager manager = RunStateManager.get(event.getServer());
        // An explicit iterator lets due tasks be removed during the loop; tasks not yet due stay
        // for later ticks.
        Iterator<Pending> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            if (pending.due > event.getServer().m_129921_()) continue;
            // A due task is removed before the run check, so a task from a finished or replaced
            // run (a different runId) is discarded, never retried.
            iterator.remove();
            if (manager == null || manager.effectiveState() != RunState.State.ACTIVE
                    || !manager.state().runId.equals(pending.run)) continue;
            // make sure the chunk at the block is loaded before acting on it
            pending.level.m_46745_(pending.pos);
            execute(pending);
        }
        // Dropping the empty list lets later ticks return early at the null check until open
        // queues again.
        if (tasks.isEmpty()) PENDING.remove(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears this server's queue so no task outlives the stop; because the map is keyed by
        // server identity, a stale entry would otherwise remain.
        PENDING.remove(event.getServer());
    }

    @SubscribeEvent
    public static void preserveChampion(LivingConversionEvent.Pre event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel)) return;
        String prize = event.getEntity().getPersistentData().m_128461_(PRIZE);
        if (prize.isEmpty()) return;
        OmegaRoll roll;
        // An unknown name in the tag makes valueOf throw, and the mob is then left alone.
        try { roll = OmegaRoll.valueOf(prize); }
        catch (IllegalArgumentException ignored) { return; }
        if (!isFight(roll)) return;
        event.setCanceled(true);
        event.setConversionTimer(200);
    }

    @SubscribeEvent
    public static void championDrops(LivingDropsEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        String value = event.getEntity().getPersistentData().m_128461_(PRIZE);
        if (value.isEmpty()) return;
        OmegaRoll roll;
        try { roll = OmegaRoll.valueOf(value); }
        catch (IllegalArgumentException ignored) { return; }
        if (!isFight(roll)) return;
        // Removing the tag means any later drop event for this entity finds no prize.
        event.getEntity().getPersistentData().m_128473_(PRIZE);
        // Rewards are placed half a block above the champion and appended to the event's drop
        // list.
        for (ItemStack stack : rewards(roll))
            event.getDrops().add(new ItemEntity(level,
                    event.getEntity().m_20185_(), event.getEntity().m_20186_() + 0.5,
                    event.getEntity().m_20189_(), stack));
        announce(level, event.getEntity().m_20183_(),
                "Omega champion defeated — claim your prize!", ChatFormatting.GOLD);
    }

    /**
     * The four champion rolls: favorable yet queued, they spawn a tagged mob and pay their rewards
     * when it dies.
     */
    private static boolean isFight(OmegaRoll roll) {
        return roll == AXE_CHAMPION || roll == RAVAGER_CHAMPION
                || roll == HUSK_CHAMPION || roll == EVOKER_CHAMPION;
    }

    private static void execute(Pending task) {
        ServerLevel level = task.level; BlockPos pos = task.pos;
        // Looks up the opener by UUID; the opener is used as the mobs' target only when online and
        // in the block's level.
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(task.player);
        if (target != null && target.m_9236_() != level) target = null;
        if (isFight(task.roll)) {
            // On peaceful difficulty the fight is skipped and its rewards drop at the block.
            if (level.m_46791_() == Difficulty.PEACEFUL) { drop(level, pos, rewards(task.roll)); return; }
            // Maps each champion roll to its own mob type; default covers EVOKER_CHAMPION, the
            // only other fight roll.
            EntityType<? extends Mob> type = switch (task.roll) {
                case AXE_CHAMPION -> EntityType.f_20493_; case RAVAGER_CHAMPION -> EntityType.f_20518_;
                case HUSK_CHAMPION -> EntityType.f_20458_; default -> EntityType.f_20568_; };
            Mob champion = spawn(level, pos, type, 4, target);
            // If every spawn attempt fails, the rewards drop at the block instead, so the prize is
            // not lost.
            if (champion == null) { drop(level, pos, rewards(task.roll)); return; }
            // Max health is set first, then current health to match: 180 for the ravager champion,
            // 100 for the others.
            double health = task.roll == RAVAGER_CHAMPION ? 180D : 100D;
            champion.m_21051_(Attributes.f_22276_).m_22100_(health); champion.m_21153_((float) health);
            // Names the mob with its title minus the "Defeat the " prefix, which all four fight
            // titles carry; "Defeat the Omega Executioner" becomes "Omega Executioner".
            champion.m_6593_(Component.m_237113_(task.roll.title.substring("Defeat the ".length())).m_130940_(ChatFormatting.LIGHT_PURPLE));
            // Stores the enum name as the prize so valueOf in the event handlers can recover the
            // roll.
            champion.m_20340_(true); champion.m_21530_(); champion.getPersistentData().m_128359_(PRIZE, task.roll.name());
            // Only the axe and husk champions get gear: a named weapon at rank 4, a head item and
            // named chest armor at rank 3.
            if (task.roll == AXE_CHAMPION || task.roll == HUSK_CHAMPION) { champion.m_8061_(EquipmentSlot.MAINHAND, gear(task.roll == AXE_CHAMPION ? Items.f_42391_ : Items.f_42388_, "Champion's weapon", Enchantments.f_44977_, 4)); champion.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42472_)); champion.m_8061_(EquipmentSlot.CHEST, gear(Items.f_42473_, "Champion's armor", Enchantments.f_44965_, 3)); }
            // Spawns three escorts of the husk champion's type within 6 blocks; a failed escort
            // spawn is ignored.
            for (int i = 0; i < 3; i++) spawn(level, pos, EntityType.f_20458_, 6, target);
            return;
        }
        switch (task.roll) {
            // Explosion of power 7 centred on the block, with TNT interaction.
            case CRATER -> level.m_255391_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    7, true, Level.ExplosionInteraction.TNT);
            // Saves each creeper to a tag, sets powered to true and Fuse to 50, then loads the tag
            // back into the creeper.
            case CREEPER_AMBUSH -> { for (int i = 0; i < 3; i++) { var creeper = spawn(level, pos, EntityType.f_20558_, 5, target); if (creeper != null) { var tag = new CompoundTag(); creeper.m_20240_(tag); tag.m_128379_("powered", true); tag.m_128376_("Fuse", (short) 50); creeper.m_20258_(tag); creeper.m_32312_(); } } }
            // Uses a 5 by 5 grid spaced 2 blocks apart (offsets -4..4) and 14 blocks up; a point
            // is used only if it is below m_151558_ and empty, so at most 25 anvils fall.
            case ANVIL_STORM -> { for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) { var above = pos.m_7918_(x * 2, 14, z * 2); if (above.m_123342_() < level.m_151558_() && level.m_46859_(above)) { var anvil = FallingBlockEntity.m_201971_(level, above, Blocks.f_50322_.m_49966_()); anvil.m_149656_(2, 40); anvil.f_31943_ = false; } } }
            // Four bolts at the corners 3 blocks off on each axis, at the block's height; a null
            // entity is skipped.
            case THUNDERSTORM -> { for (int x : new int[]{-3, 3}) for (int z : new int[]{-3, 3}) { var bolt = EntityType.f_20465_.m_20615_(level); if (bolt != null) { bolt.m_6027_(pos.m_123341_() + x, pos.m_123342_(), pos.m_123343_() + z); level.m_7967_(bolt); } } }
            // Unlike the champions, this mob gets 200 health but no prize tag, so its death pays
            // nothing.
            case BEHEMOTH -> { var mob = spawn(level, pos, EntityType.f_20518_, 4, target); if (mob != null) { mob.m_21051_(Attributes.f_22276_).m_22100_(200); mob.m_21153_(200); mob.m_6593_(Component.m_237113_("Unchained Omega Behemoth")); } }
            case SILVERFISH_SWARM -> { for (int i = 0; i < 16; i++) spawn(level, pos, EntityType.f_20523_, 5, target); }
            case WITCH_COVEN -> { for (int i = 0; i < 4; i++) spawn(level, pos, EntityType.f_20495_, 6, target); }
            // Each vex gets an item in its main hand and the value 20 * 90 = 1800 through
            // m_33987_.
            case VEX_STORM -> { for (int i = 0; i < 6; i++) { var vex = spawn(level, pos, EntityType.f_20491_, 5, target); if (vex != null) { vex.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_)); vex.m_33987_(20 * 90); } } }
            // Would be reached only by a queued favorable non-fight roll, and open never queues
            // those.
            default -> throw new IllegalStateException("Unexpected delayed Omega roll " + task.roll);
        }
    }

    /**
     * Reuses one entity over up to 12 random columns around origin; returns it once the level
     * accepts it, or null if the type can't be created or every attempt fails.
     */
    private static <T extends Mob> T spawn(ServerLevel level, BlockPos origin, EntityType<T> type,
                                           int radius, ServerPlayer target) {
        T entity = type.m_20615_(level);
        if (entity == null) return null;
        for (int attempt = 0; attempt < 12; attempt++) {
            // nextInt(2r + 1) - r gives offsets -r..r; with radius 4 that is -4..4.
            int x = origin.m_123341_() + level.f_46441_.m_188503_(radius * 2 + 1) - radius;
            int z = origin.m_123343_() + level.f_46441_.m_188503_(radius * 2 + 1) - radius;
            int y = origin.m_123342_();
            // Scans from 3 above to 3 below the origin for a qualifying block underneath with two
            // empty blocks for feet and head; if none is found, y stays at the origin's height.
            for (int dy = 3; dy >= -3; dy--) {
                BlockPos feet = new BlockPos(x, origin.m_123342_() + dy, z);
                if (level.m_8055_(feet.m_7495_()).m_280296_()
                        && level.m_46859_(feet) && level.m_46859_(feet.m_7494_())) {
                    y = feet.m_123342_();
                    break;
                }
            }
            entity.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360, 0);
            // The spot must fit inside the world border and pass m_45786_, or the next attempt
            // runs.
            if (level.m_6857_().m_61935_(entity.m_20191_()) && level.m_45786_(entity)) {
                if (target != null && !target.m_5833_()) entity.m_6710_(target);
                if (level.m_7967_(entity)) return entity;
            }
        }
        return null;
    }

    /**
     * Builds the prizes for fight rolls and for favorable rolls that are paid at once; SHARED_LIFE
     * and the disasters get an empty list.
     */
    private static List<ItemStack> rewards(OmegaRoll roll) {
        List<ItemStack> result = new ArrayList<>();
        switch (roll) {
            case AXE_CHAMPION -> { result.add(gear(Items.f_42396_, "Executioner's Dividend", Enchantments.f_44977_, 6)); add(result, Items.f_41959_, 4); }
            case RAVAGER_CHAMPION -> { result.add(gear(Items.f_42481_, "Behemoth's Dividend", Enchantments.f_44965_, 5)); add(result, Items.f_42418_, 4); }
            case HUSK_CHAMPION -> { result.add(gear(Items.f_42393_, "Revenant's Dividend", Enchantments.f_44977_, 6)); add(result, Items.f_42437_, 3); }
            case EVOKER_CHAMPION -> { result.add(gear(Items.f_42411_, "Arcanist's Dividend", Enchantments.f_44988_, 6)); add(result, Items.f_42747_, 3); add(result, Items.f_42412_, 64); }
            case ARMORY -> { for (var item : List.of(Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_)) result.add(gear(item, "Omega Armory", Enchantments.f_44965_, 4)); }
            case TOOL_VAULT -> { result.add(gear(Items.f_42395_, "Omega Excavator", Enchantments.f_44984_, 5)); result.add(gear(Items.f_42396_, "Omega Lumberjack", Enchantments.f_44984_, 5)); result.add(gear(Items.f_42394_, "Omega Earthmover", Enchantments.f_44984_, 5)); add(result, Items.f_42415_, 24); }
            case MATERIAL_VAULT -> { add(result, Items.f_42415_, 48); add(result, Items.f_42417_, 64); add(result, Items.f_42616_, 48); add(result, Items.f_42418_, 4); }
            case EXPLORER_CACHE -> { add(result, Items.f_42437_, 3); add(result, Items.f_42677_, 64); add(result, Items.f_41959_, 4); add(result, Items.f_42747_, 2); }
            // An id in the "lucky" namespace that resolves to null or to Items.f_41852_ is
            // skipped, so this roll can give fewer stacks or none.
            case BLOCK_PARTY -> { for (String id : new String[]{"lucky_block", "pink_lucky_block", "water_lucky_block", "fire_lucky_block"}) { Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("lucky", id)); if (item != null && item != Items.f_41852_) add(result, item, 4); } }
            // The relic gets a further enchantment on top of the two that gear adds.
            case OMEGA_RELIC -> { var relic = gear(Items.f_42393_, "Omega: House Edge", Enchantments.f_44977_, 7); relic.m_41663_(Enchantments.f_44982_, 3); result.add(relic); add(result, Items.f_42437_, 4); }
            case OMEGA_TREASURY -> { add(result, Items.f_41959_, 12); add(result, Items.f_41912_, 16); add(result, Items.f_42418_, 8); add(result, Items.f_42437_, 4); }
            default -> {}
        }
        return result;
    }

    /**
     * Every gear piece gets a light purple custom name, the given enchantment at rank, and
     * f_44986_ at 3.
     */
    private static ItemStack gear(net.minecraft.world.item.Item item, String name,
                                  net.minecraft.world.item.enchantment.Enchantment enchantment,
                                  int rank) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130940_(ChatFormatting.LIGHT_PURPLE));
        stack.m_41663_(enchantment, rank);
        stack.m_41663_(Enchantments.f_44986_, 3);
        return stack;
    }

    /**
     * Splits count into stacks no larger than the item's max stack size; 64 of an item that stacks
     * to 16 gives four stacks of 16, and a count of zero or less adds nothing.
     */
    private static void add(List<ItemStack> list, net.minecraft.world.item.Item item, int count) {
        while (count > 0) {
            int amount = Math.min(count, item.m_41459_());
            list.add(new ItemStack(item, amount));
            count -= amount;
        }
    }

    /**
     * Spawns each stack centred on the block, 0.8 above its base.
     */
    private static void drop(ServerLevel level, BlockPos pos, List<ItemStack> items) {
        for (ItemStack stack : items) {
            ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8, pos.m_123343_() + 0.5, stack);
            entity.m_32060_();
            level.m_7967_(entity);
        }
    }

    /**
     * Sends the message only to players in the same level within 96 blocks, comparing squared
     * distance with 96 * 96 = 9216.
     */
    private static void announce(ServerLevel level, BlockPos pos, String message, ChatFormatting color) {
        Component text = Component.m_237113_("[Omega] " + message).m_130940_(color);
        for (ServerPlayer player : level.m_6907_()) if (player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) <= 96 * 96D) player.m_213846_(text);
    }

    /**
     * run is the run id at opening, which tick compares to discard stale tasks; due is the server
     * tick count at which the task fires.
     */
    private record Pending(ServerLevel level, BlockPos pos, UUID player, UUID run, OmegaRoll roll, int due) {}
}
