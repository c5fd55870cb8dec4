/*
 * Runs a one-shot, in-process check of the Omega lucky block, its rewards, the champion fight and
 * death accounting, and writes every result to a JSON report. It runs only when the
 * `ralsalin.nativeProbe80` system property is set and the world passes the isolation checks in
 * `start`. After that, `tick` works as a small state machine. The static `step` field picks the
 * next phase, and `due` holds the server tick at which that phase may run. All phases share the
 * one test `player`, the block position `POS` and the ordered `checks` map. The first failing
 * check, or any exception, ends the run with a FAIL report.
 */
package dev.ralsalin.test;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ralsalin.lives.LuckyTweaksBridge;
import dev.ralsalin.lives.RunLifecycle;
import dev.ralsalin.lives.TeamHudService;
import dev.ralsalin.omega.OmegaContent;
import dev.ralsalin.omega.OmegaEvents;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Native isolated runtime gates. */
@Mod.EventBusSubscriber(modid = "ralsalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NativeProbe80 {
    /**
     * Non-null only while a run is active; `tick` and `cancelTestDeath` both stop reacting once
     * `finish` clears it.
     */
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static net.minecraft.world.entity.Mob champion;
    /**
     * `step` runs 0, -1, 1, 2, 3, 4 in that order, and `due` is the absolute server tick count
     * before which `tick` does nothing.
     */
    private static int step, due;
    private static Path result;
    /**
     * Insertion-ordered, so the report lists results in the order they ran; diagnostic lists are
     * stored alongside the pass/fail booleans.
     */
    private static final Map<String, Object> checks = new LinkedHashMap<>();
    /**
     * UUID of the one entity whose death `cancelTestDeath` cancels; null outside the
     * canceled-death check.
     */
    private static UUID canceledDeath;
    /**
     * Chunk coordinates 8,8 (128 >> 4), which is why the chunk loops use the 7..9 range.
     */
    private static final BlockPos POS = new BlockPos(128, 200, 128);
    private static final String PRIZE = "ralsalinOmegaPrize";

    private NativeProbe80() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void start(ServerStartedEvent event) {
        // `Boolean.getBoolean` is false unless the property is exactly "true", so a normal server
        // start does nothing here.
        if (!Boolean.getBoolean("ralsalin.nativeProbe80")) return;
        MinecraftServer candidate = event.getServer();
        try {
            Path world = candidate.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
            Path sentinel = world.getParent().resolve(".allow-native-probe80");
            if (!world.getFileName().toString().startsWith("hud-omega80-") || !Files.isRegularFile(sentinel)
                    || !Files.readString(sentinel).trim().equals(world.getFileName().toString())
                    || !candidate.m_130009_().equals("127.0.0.1") || candidate.m_7416_() != 0)
                throw new IllegalStateException("native80 refused: isolated world/sentinel/loopback gate failed");
            result = world.getParent().resolve("runtime80-result.json");
            // Any earlier result file blocks the run instead of being replaced.
            if (Files.exists(result)) throw new IllegalStateException("native80 refuses to overwrite a result");
            // `server` is assigned only after every condition passes. The first phase then waits
            // 20 ticks.
            server = candidate; step = 0; due = server.m_129921_() + 20;
        } catch (Exception ex) { throw new RuntimeException(ex); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelTestDeath(LivingDeathEvent event) {
        // Runs at HIGHEST priority, so the cancellation is in place before other death handlers at
        // lower priority see the event.
        if (server != null && event.getEntity().m_20148_().equals(canceledDeath)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        // Comparing against the stored server also makes the handler inert after `finish` sets it
        // to null.
        if (event.phase != TickEvent.Phase.END || event.getServer() != server || server.m_129921_() < due) return;
        try {
            if (step == 0) {
                var level = server.m_129783_();
                // Passes `true` for each of the nine chunks 7..9 by 7..9 around `POS`, then waits
                // 100 ticks before checking that the arena entity position and chunk are ticking.
                for (int x = 7; x <= 9; x++) for (int z = 7; z <= 9; z++) level.m_8602_(x, z, true);
                level.m_46745_(POS);
                step = -1; due = server.m_129921_() + 100;
            } else if (step == -1) {
                check("arena_entity_ticking", server.m_129783_().m_143340_(POS)
                        && server.m_129783_().m_143319_(new net.minecraft.world.level.ChunkPos(POS).m_45588_()));
                // Recipe, adventure, locked and miracle checks run here, and the armory roll 0 is
                // opened. Its drops are inspected 10 ticks later.
                setupAndOpen(); step = 1; due = server.m_129921_() + 10;
            } else if (step == 1) {
                verifyArmoryAndMine(); step = 2; due = server.m_129921_() + 5;
            } else if (step == 2) {
                // Step 1 ended by mining the block with a seed whose first roll is 0, so four
                // armor items are expected again. This shows one break pays exactly once.
                check("omega_mining_pays_once", items().stream().filter(item ->
                        item.m_32055_().m_41720_() instanceof net.minecraft.world.item.ArmorItem).count() == 4);
                // Roll 45 starts the prize fight. Its reward must not appear at once, and the
                // champion is looked up 70 ticks later.
                clearItems(); open(45); check("prize_fight_not_paid_early", items().isEmpty());
                step = 3; due = server.m_129921_() + 70;
            } else if (step == 3) {
                verifyChampion(); step = 4; due = server.m_129921_() + 5;
            } else if (step == 4) {
                // The champion was killed in step 3, and its drops are expected to have landed
                // within the 5 ticks that followed.
                check("champion_real_death_pays", !items().isEmpty()); verifyDeaths(); finish(true, "");
            }
        } catch (Throwable ex) {
            // Catches `Throwable`, so a failed `check` and any unexpected error both produce a
            // FAIL report with the message as `error`.
            LogUtils.getLogger().error("[native80] Probe failure", ex); finish(false, ex.toString());
        }
    }

    private static ServerPlayer player(String name) {
        // The UUID is name-based from "OfflinePlayer:" plus the name, so the same name always
        // gives the same UUID.
        ServerPlayer created = new ServerPlayer(server, server.m_129783_(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        // A connection whose two overridden send methods do nothing, so packets sent to the fake
        // player are dropped.
        Connection sink = new Connection(PacketFlow.SERVERBOUND) {
            @Override public void m_129512_(net.minecraft.network.protocol.Packet<?> packet) {}
            @Override public void m_243124_(net.minecraft.network.protocol.Packet<?> packet, net.minecraft.network.PacketSendListener listener) {}
        };
        created.f_8906_ = new ServerGamePacketListenerImpl(server, sink, created);
        created.m_143403_(GameType.SURVIVAL);
        // Places the player half a block into the centre of `POS`, one block up: (128.5, 201,
        // 128.5).
        created.m_6034_(POS.m_123341_() + 0.5, POS.m_123342_() + 1, POS.m_123343_() + 0.5);
        return created;
    }

    private static void setupAndOpen() {
        ServerLevel level = server.m_129783_();
        // Sets HARD difficulty and passes true, then repeats the chunk calls from step 0 before
        // building the arena.
        server.m_129827_(Difficulty.HARD, true);
        for (int x = 7; x <= 9; x++) for (int z = 7; z <= 9; z++) level.m_8602_(x, z, true);
        level.m_46745_(POS);
        // Covers offsets -9..9 on both axes, a 19 by 19 square. One state goes at the layer under
        // `POS`, and another fills the five layers from `POS` up to `POS` + 4.
        for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++) {
            level.m_7731_(POS.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
            for (int y = 0; y <= 4; y++) level.m_7731_(POS.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 3);
        }
        player = player("Native80"); RunLifecycle.maybeEnrollOnLogin(player);
        check("omega_registered", ForgeRegistries.ITEMS.getValue(new ResourceLocation("ralsalin:omega_lucky_block")) == OmegaContent.ITEM.get()
                && ForgeRegistries.BLOCKS.getValue(new ResourceLocation("ralsalin:omega_lucky_block")) == OmegaContent.BLOCK.get());
        CreativeModeTabs.m_269226_(level.m_246046_(), false, level.m_9598_());
        check("omega_creative_and_search_visible", BuiltInRegistries.f_279662_.m_6246_(CreativeModeTabs.f_256968_).m_261235_().stream().anyMatch(stack -> stack.m_150930_(OmegaContent.ITEM.get())));
        // Fills the 3x3 grid in order, with the eight `lucky` variants in slots 0..7 and the
        // chance cube in slot 8. `slot` ends at 8 and is reused below.
        net.minecraft.world.inventory.TransientCraftingContainer grid=new net.minecraft.world.inventory.TransientCraftingContainer(player.f_36095_,3,3);int slot=0;
        for(String id:java.util.List.of("lucky_block","amongus_lucky_block","desert_lucky_block","elemental_lucky_block","fire_lucky_block","pink_lucky_block","summer_lucky_block","water_lucky_block"))grid.m_6836_(slot++,new ItemStack(java.util.Objects.requireNonNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("lucky",id)))));
        grid.m_6836_(slot,new ItemStack(java.util.Objects.requireNonNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("chancecubes:chance_cube")))));
        var recipe=level.m_7465_().m_44015_(net.minecraft.world.item.crafting.RecipeType.f_44107_,grid,level).orElseThrow();
        var crafted=recipe.m_5874_(grid,level.m_9598_());
        // The result must be one Omega item with no NBT tag, from the recipe with the Omega
        // block's id.
        check("omega_eight_variant_recipe",recipe.m_6423_().equals(new ResourceLocation("ralsalin:omega_lucky_block"))&&crafted.m_150930_(OmegaContent.ITEM.get())&&crafted.m_41613_()==1&&!crafted.m_41782_());
        // Removes the cube from slot 8, checks the recipe no longer matches, then puts the cube
        // back so the next check changes only slot 0.
        var cube=grid.m_8016_(slot);check("chance_cube_omission_rejected",!recipe.m_5818_(grid,level));grid.m_6836_(slot,cube);
        grid.m_6836_(0,new ItemStack(Items.f_42417_));check("gold_not_a_substitute",!recipe.m_5818_(grid,level));
        player.m_143403_(GameType.ADVENTURE);level.m_7731_(POS,OmegaContent.BLOCK.get().m_49966_(),3);
        // `onDestroyedByPlayer` must return false and leave the block in place while the player is
        // in ADVENTURE mode.
        var adventure=level.m_8055_(POS);check("adventure_mining_preserves_block",!adventure.onDestroyedByPlayer(level,POS,player,true,level.m_6425_(POS))&&level.m_8055_(POS).m_60713_(OmegaContent.BLOCK.get()));
        player.m_143403_(GameType.SURVIVAL);var manager=RunStateManager.get(server);manager.mutate("native80 locked mining check",s->s.state=RunState.State.LOCKED);
        // Reuses the block state captured above; this time the run is LOCKED while the player is
        // in SURVIVAL. The run is set back to ACTIVE right after.
        check("locked_mining_preserves_block",!adventure.onDestroyedByPlayer(level,POS,player,true,level.m_6425_(POS))&&level.m_8055_(POS).m_60713_(OmegaContent.BLOCK.get()));
        manager.mutate("native80 restore active",s->s.state=RunState.State.ACTIVE);
        // Roll 59 must add one bonus life and raise the bridge maximum by one together. The
        // save/load round trip then shows the added life survives.
        int before=RunStateManager.get(server).state().bonusLives;int maxBefore=LuckyTweaksBridge.max(server);open(59);
        check("omega_miracle_atomic_life",RunStateManager.get(server).state().bonusLives==before+1&&LuckyTweaksBridge.max(server)==maxBefore+1);
        check("omega_miracle_persists",RunState.load(RunStateManager.get(server).state().save()).bonusLives==before+1);
        // Clears the miracle's drops so that step 1 counts only the items from roll 0.
        clearItems();open(0);
    }

    private static void verifyArmoryAndMine() {
        // Lists every item entity in the level, not just those near `POS`, as a diagnostic in the
        // report.
        List<String> all=new java.util.ArrayList<>();for(var e:server.m_129783_().m_8583_())if(e instanceof net.minecraft.world.entity.item.ItemEntity i)all.add(i.m_32055_()+" at "+i.m_20182_());
        checks.put("all_item_entities_after_armory",all);checks.put("query_items_after_armory",items().stream().map(i->i.m_32055_()+" at "+i.m_20182_()).toList());
        check("omega_armory_reward",items().stream().filter(i->i.m_32055_().m_41720_() instanceof net.minecraft.world.item.ArmorItem).count()==4);clearItems();
        var level=server.m_129783_();level.m_7731_(POS,OmegaContent.BLOCK.get().m_49966_(),3);long seed=0;
        while(RandomSource.m_216335_(seed).m_188503_(100)!=0)seed++;level.f_46441_.m_188584_(seed);
        // Breaks the block through the player's game mode; the call must return true and the Omega
        // block must be gone.
        check("survival_native_mining_consumes",player.f_8941_.m_9280_(POS)&&!level.m_8055_(POS).m_60713_(OmegaContent.BLOCK.get()));
    }

    private static void open(int roll) {
        var level = server.m_129783_(); level.m_7731_(POS, OmegaContent.BLOCK.get().m_49966_(), 3);
        // Same seed search as in mining, but for `roll`. For roll 45, the loop counts up until a
        // fresh random source's first draw from 0..99 is 45.
        long seed=0;
        while(RandomSource.m_216335_(seed).m_188503_(100)!=roll)seed++;
        level.f_46441_.m_188584_(seed); var state=level.m_8055_(POS);
        // Opens the block by using it with the main hand on its top face.
        state.m_60664_(level,player,InteractionHand.MAIN_HAND,new BlockHitResult(Vec3.m_82512_(POS),Direction.UP,POS,false));
        check("open_consumes_block_"+roll,!level.m_8055_(POS).m_60713_(OmegaContent.BLOCK.get()));
    }
    /**
     * Counts only live item entities within 24 blocks of the `POS` block box, so far drops and
     * removed entities are left out.
     */
    private static List<net.minecraft.world.entity.item.ItemEntity> items(){return server.m_129783_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class,new AABB(POS).m_82400_(24),Entity::m_6084_);}
    private static void clearItems(){for(var item:items())item.m_146870_();}
    private static void verifyChampion() {
        var level=server.m_129783_();var mobs=level.m_6443_(net.minecraft.world.entity.Mob.class,new AABB(POS).m_82400_(24),Entity::m_6084_);
        // Records each mob near the arena with its prize tag, so a missing champion can be read
        // from the report.
        checks.put("arena_mobs",mobs.stream().map(m->m.m_6095_().toString()+":"+m.getPersistentData().m_128461_(PRIZE)).toList());
        champion=mobs.stream().filter(e->e.getPersistentData().m_128461_(PRIZE).equals("HUSK_CHAMPION")).findFirst().orElseThrow(()->new IllegalStateException("No champion; arena mobs="+checks.get("arena_mobs")+"; items="+items().size()));
        check("champion_spawn_health",champion.m_21233_()==100&&champion.m_21223_()==100);
        // A conversion to `EntityType.f_20501_` must be canceled and leave the prize tag on the
        // champion.
        var conversion=new LivingConversionEvent.Pre(champion,EntityType.f_20501_,ticks->{});MinecraftForge.EVENT_BUS.post(conversion);
        check("champion_conversion_cannot_erase_prize",conversion.isCanceled()&&champion.getPersistentData().m_128441_(PRIZE));
        // Clears items first so the next step sees only what this death drops; 10000 damage is far
        // above the 100 health just checked.
        clearItems();champion.m_6469_(level.m_269111_().m_287172_(),10000);
        check("champion_real_death_consumes_receipt",champion.m_21224_()&&!champion.getPersistentData().m_128441_(PRIZE));
        // Posts a second drops event for the dead champion with an empty list. The list must stay
        // empty, because the real death already removed the prize tag.
        var duplicate=new java.util.ArrayList<net.minecraft.world.entity.item.ItemEntity>();OmegaEvents.championDrops(new LivingDropsEvent(champion,level.m_269111_().m_287172_(),duplicate,0,true));
        check("champion_receipt_cannot_pay_twice",duplicate.isEmpty());
    }
    private static void verifyDeaths() {
        var level=server.m_129783_();var manager=RunStateManager.get(server);
        // Sets `canceledDeath` before the death call so `cancelTestDeath` cancels it. The run must
        // then show no counted death for this player.
        var canceled=player("Canceled80");RunLifecycle.maybeEnrollOnLogin(canceled);canceledDeath=canceled.m_20148_();
        canceled.m_21153_(0);canceled.m_6667_(level.m_269111_().m_269264_());
        check("canceled_real_death_not_attributed",!manager.state().playerDeaths.containsKey(canceled.m_20148_())||manager.state().playerDeaths.get(canceled.m_20148_()).deaths==0);
        // Clears the cancel target so the main player's death counts. That death must add one to
        // the stored deaths, the player statistic and the bridge's used counter.
        canceledDeath=null;int before=LuckyTweaksBridge.usedCounter(server);player.m_21153_(0);player.m_6667_(level.m_269111_().m_269264_());
        check("real_serverplayer_death_attributed",manager.state().playerDeaths.get(player.m_20148_()).deaths==1&&player.m_8951_().m_13015_(net.minecraft.stats.Stats.f_12988_.m_12902_(net.minecraft.stats.Stats.f_12935_))==1&&LuckyTweaksBridge.usedCounter(server)==before+1);
        // Sets used to max − 1, so this player's single death brings remaining to 0 and the run to
        // ENDED.
        var finalPlayer=player("Final80");RunLifecycle.maybeEnrollOnLogin(finalPlayer);LuckyTweaksBridge.setUsedAndFlush(server,LuckyTweaksBridge.max(server)-1);
        finalPlayer.m_21153_(0);finalPlayer.m_6667_(level.m_269111_().m_269264_());
        check("final_death_ended_and_attributed",manager.state().state==RunState.State.ENDED&&manager.state().playerDeaths.get(finalPlayer.m_20148_()).deaths==1&&LuckyTweaksBridge.remaining(server)==0);
        check("last_death_names_actual_player",manager.state().lastDeathMessage.contains("Final80"));
        // This player is never added to the server's player list, so the HUD row is expected to
        // show offline, health -1 and one death.
        var snapshot=TeamHudService.snapshot(server,manager.state());check("offline_hud_rows_and_deaths",snapshot.rows().stream().anyMatch(r->r.id().equals(finalPlayer.m_20148_())&&!r.online()&&r.health()==-1&&r.deaths()==1));
        var reloaded=RunState.load(manager.state().save());check("native_deaths_nbt_roundtrip",reloaded.playerDeaths.get(player.m_20148_()).deaths==1&&reloaded.playerDeaths.get(finalPlayer.m_20148_()).deaths==1);
    }
    /**
     * Records the result before throwing, so the failing name shows as false in the report written
     * by `finish`.
     */
    private static void check(String name, boolean pass) {checks.put(name,pass); if(!pass)throw new IllegalStateException(name);LogUtils.getLogger().info("[native80] PASS {}",name);}
    private static void finish(boolean pass,String error){checks.put("status",pass?"PASS":"FAIL");checks.put("error",error);checks.put("limitation","Genuine ServerPlayer with no-socket packet sink, not connected clients; no visual HUD/skin rendering tested.");
        // A write failure is only logged; `server` is still cleared below, so the run does not
        // repeat.
        try{Files.writeString(result,new GsonBuilder().setPrettyPrinting().create().toJson(checks));}catch(Exception ex){LogUtils.getLogger().error("[native80] Could not save report",ex);}
        LogUtils.getLogger().info("[native80] finished {}",pass?"PASS":"FAIL");server=null;}
}
