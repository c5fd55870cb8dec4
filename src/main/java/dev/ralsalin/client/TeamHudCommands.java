/*
 * Registers a client-only "luckyhud" command tree whose subcommands write HUD settings into
 * RalsaLinClientConfig and then go through save, which writes the config spec and sends a
 * confirmation line. With no arguments the command only prints a usage line. The public static
 * page field holds the zero-based HUD page. It lives outside the config, so the page subcommand
 * sets it without saving, while rows and reset put it back to 0. Registration happens when Forge
 * fires RegisterClientCommandsEvent on the FORGE bus.
 */
package dev.ralsalin.client;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.ralsalin.config.RalsaLinClientConfig;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client commands for adjusting the team HUD. */
@Mod.EventBusSubscriber(modid = "ralsalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamHudCommands {

    private TeamHudCommands() {
    }

    /**
     * Shared tail of every setting change: it writes the config spec to disk and returns 1,
     * Brigadier's success count, so a new setting subcommand should end here or its value will not
     * persist.
     */
    private static int save(CommandContext<CommandSourceStack> ctx) {
        RalsaLinClientConfig.CLIENT_SPEC.save();
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Lucky World HUD updated. Hearts = health; lives are shared."), false);
        return 1;
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // The usage text doubles as the default set, matching what reset writes: 0.85, 5,
        // top_right, 8 8 and true for both flags.
        var root = Commands.m_82127_("luckyhud")
                .executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_("/luckyhud scale 0.85 | rows 5 | corner top_right | offset 8 8 | page 1 | visible true | lastdeath true | reset"), false);
                    return 1;
                });
        // Brigadier rejects sizes outside 0.5–1.5 before executes runs; TeamHudLayout.fit may
        // still shrink the stored scale further to fit a small screen.
        root.then(Commands.m_82127_("scale").then(Commands.m_82129_("size", DoubleArgumentType.doubleArg(0.5, 1.5))
                .executes(ctx -> { RalsaLinClientConfig.HUD_SCALE.set(DoubleArgumentType.getDouble(ctx, "size")); return save(ctx); })));
        // Changing the row count changes how many pages exist, so the page goes back to the first
        // one instead of staying on an index chosen for the old row count.
        root.then(Commands.m_82127_("rows").then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 20))
                .executes(ctx -> { RalsaLinClientConfig.HUD_MAX_VISIBLE.set(IntegerArgumentType.getInteger(ctx, "count")); page = 0; return save(ctx); })));
        root.then(Commands.m_82127_("page").then(Commands.m_82129_("number", IntegerArgumentType.integer(1, 100)).executes(ctx -> {
            // Users type one-based pages and page stores them zero-based, so "page 3" becomes 2.
            // The 100 upper bound is not checked against the member count here; TeamHudLayout.fit
            // clamps the index to the last real page.
            page = IntegerArgumentType.getInteger(ctx, "number") - 1;
            return 1;
        })));
        // Only the y node executes, so both coordinates are required; "offset 8" alone is an
        // incomplete command.
        root.then(Commands.m_82127_("offset").then(Commands.m_82129_("x", IntegerArgumentType.integer(0, 4096))
                .then(Commands.m_82129_("y", IntegerArgumentType.integer(0, 4096)).executes(ctx -> {
                    RalsaLinClientConfig.HUD_OFFSET_X.set(IntegerArgumentType.getInteger(ctx, "x"));
                    RalsaLinClientConfig.HUD_OFFSET_Y.set(IntegerArgumentType.getInteger(ctx, "y"));
                    return save(ctx);
                }))));
        var corner = Commands.m_82127_("corner");
        // Each corner name gets its own literal child, so HUD_CORNER can only receive one of these
        // six strings. Each lambda captures its own loop value.
        for (String value : List.of("top_left", "top_center", "top_right", "bottom_left", "bottom_center", "bottom_right")) {
            corner.then(Commands.m_82127_(value).executes(ctx -> { RalsaLinClientConfig.HUD_CORNER.set(value); return save(ctx); }));
        }
        root.then(corner);
        root.then(Commands.m_82127_("visible").then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                .executes(ctx -> { RalsaLinClientConfig.HUD_ENABLED.set(BoolArgumentType.getBool(ctx, "enabled")); return save(ctx); })));
        root.then(Commands.m_82127_("lastdeath").then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                .executes(ctx -> { RalsaLinClientConfig.HUD_LAST_DEATH.set(BoolArgumentType.getBool(ctx, "enabled")); return save(ctx); })));
        // Restores the same defaults that the usage line shows and returns to the first page, then
        // saves once for all seven values.
        root.then(Commands.m_82127_("reset").executes(ctx -> {
            RalsaLinClientConfig.HUD_ENABLED.set(true);
            RalsaLinClientConfig.HUD_CORNER.set("top_right");
            RalsaLinClientConfig.HUD_OFFSET_X.set(8);
            RalsaLinClientConfig.HUD_OFFSET_Y.set(8);
            RalsaLinClientConfig.HUD_SCALE.set(0.85D);
            RalsaLinClientConfig.HUD_MAX_VISIBLE.set(5);
            RalsaLinClientConfig.HUD_LAST_DEATH.set(true);
            page = 0;
            return save(ctx);
        }));
        event.getDispatcher().register(root);
    }

    /**
     * Zero-based page request. In this class it is written only by the page, rows and reset
     * handlers and is never persisted.
     */
    public static int page;
}
