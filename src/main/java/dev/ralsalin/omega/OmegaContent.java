/*
 * Defines one placeable block and its matching item, both queued in deferred registers under
 * "ralsalin" and attached to the event bus by register. Using the block runs a server-side gate,
 * OmegaEvents.canOpen, and on success hands the level, position and player to OmegaEvents.open.
 * Breaking is gated the same way: a blocked break is refused, and an allowed one opens after
 * harvest. The item is a BlockItem subclass with a fixed display text and four extra tooltip
 * lines.
 */
package dev.ralsalin.omega;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

public final class OmegaContent {
    /**
     * Both registers share the namespace, so the block and item entries resolve to the same id.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "ralsalin");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ralsalin");

    private OmegaContent() {
    }

    /**
     * Block and item share the id "omega_lucky_block" under the "ralsalin" namespace, which pairs
     * the item with the block.
     */
    public static final RegistryObject<Block> BLOCK = BLOCKS.register("omega_lucky_block", OmegaBlock::new);
    /**
     * The supplier calls BLOCK.get(), so it only works once the block entry has been filled; that
     * is why ITEMS is built from BLOCK and not the other way round.
     */
    public static final RegistryObject<Item> ITEM = ITEMS.register("omega_lucky_block", () -> new BlockItem(BLOCK.get(), new Item.Properties().m_41487_(16).m_41497_(Rarity.EPIC)) {
        public Component m_7626_(ItemStack stack) {
            return Component.m_237113_("Omega Lucky Block");
        }

        // Appends four fixed lines to the list whatever the stack, level or flag, so every copy
        // shows the same text.
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
            lines.add(Component.m_237113_("60% reward / 40% danger. Fixed odds.").m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237113_("Gold, Luck and Fortune cannot change the roll.").m_130940_(ChatFormatting.GRAY));
            lines.add(Component.m_237113_("Place, then right-click or break to gamble.").m_130940_(ChatFormatting.LIGHT_PURPLE));
            lines.add(Component.m_237113_("Prize fights pay only when their champion dies.").m_130940_(ChatFormatting.GRAY));
        }
    });

    /**
     * Must be given the bus before registration runs; otherwise BLOCK and ITEM never resolve and
     * their get() calls fail.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        bus.addListener(OmegaContent::creativeContents);
    }

    private static void creativeContents(BuildCreativeModeTabContentsEvent event) {
        // The item is added only to the tab whose key matches; every other tab's event is ignored.
        if (event.getTabKey() == CreativeModeTabs.f_256968_) event.m_246326_(ITEM.get());
    }

    private static final class OmegaBlock extends Block {
        OmegaBlock() {
            // The light function returns 7 for every state.
            super(BlockBehaviour.Properties.m_284310_().m_60913_(0.8F, 6.0F).m_60918_(SoundType.f_154654_).m_60953_(state -> 7).m_278166_(PushReaction.BLOCK).m_222994_());
        }

        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // When this flag is set, the method returns at once, so the gate, the level call and
            // the ServerLevel cast below are reached only when it is false.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer serverPlayer && OmegaEvents.canOpen(serverPlayer)) {
                // This runs before open, and open then receives the same pos.
                level.m_7471_(pos, false);
                OmegaEvents.open((ServerLevel) level, pos, serverPlayer);
                return InteractionResult.CONSUME;
            }
            // Reached both by non-ServerPlayer players and by server players that fail canOpen.
            player.m_5661_(Component.m_237113_("Omega needs an active run participant in survival."), true);
            return InteractionResult.FAIL;
        }

        @Override
        public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
            // Blocks removal only on the side where the flag is false, for players whose m_7500_
            // is false, and only when the player is not a ServerPlayer or fails canOpen. Returning
            // false tells Forge the block was not removed.
            if (!level.f_46443_ && !player.m_7500_() && (!(player instanceof ServerPlayer sp) || !OmegaEvents.canOpen(sp))) {
                player.m_5661_(Component.m_237113_("Omega needs an active run participant in survival."), true);
                return false;
            }
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        }

        @Override
        public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity entity, ItemStack tool) {
            // This is the second half of the break path. A player whose m_7500_ is true but who
            // fails canOpen still removes the block, yet nothing opens here.
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer sp && OmegaEvents.canOpen(sp)) OmegaEvents.open(serverLevel, pos, sp);
        }
    }
}
