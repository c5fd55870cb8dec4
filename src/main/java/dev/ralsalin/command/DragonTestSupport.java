/*
 * Provides an "lrdragonprobe" command for driving the End dragon fight from the server side.
 * prepare places a fake participant in the End, status reports the fight dragon's state, and hit
 * applies a chosen amount of damage and reports health before and after. All three find the End
 * level and the dragon the same way, through the fight's recorded dragon UUID.
 */
package dev.ralsalin.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Dragon probe commands, registered only when the ralsalin.dragonProbe system property is true. */
public final class DragonTestSupport {
    private DragonTestSupport() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The system property is read once when the dispatcher is built, so setting it after
        // registration has no effect until commands are registered again.
        if (!Boolean.getBoolean("ralsalin.dragonProbe")) return;
        // The requires predicate needs permission level 4 and a null m_81373_() on the source;
        // sources that fail either check cannot see or run the command.
        dispatcher.register(Commands.m_82127_("lrdragonprobe")
                .requires(source -> source.m_6761_(4) && source.m_81373_() == null)
                .then(Commands.m_82127_("prepare").executes(ctx -> {
                    ServerLevel end = ctx.getSource().m_81377_().m_129880_(Level.f_46430_);
                    FakePlayer participant = player(end);
                    participant.m_6034_(0.0D, 80.0D, 0.0D);
                    // Adding the player only when it is missing lets prepare run repeatedly
                    // without putting the same fake player into the level twice.
                    if (!end.m_6907_().contains(participant)) end.m_8834_(participant);
                    end.m_6325_(0, 0);
                    report(ctx.getSource(), "PREPARED End participant; native fight will spawn its dragon");
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("hit").then(Commands.m_82129_("amount",
                        FloatArgumentType.floatArg(0.1F, 1_000_000.0F)).executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerLevel end = src.m_81377_().m_129880_(Level.f_46430_);
                    // Returns 0 and reports NO_DRAGON when the End has no fight, the fight has no
                    // dragon UUID, or that UUID does not resolve to an EnderDragon.
                    EnderDragon dragon = dragon(end);
                    if (dragon == null) {
                        report(src, "NO_DRAGON");
                        return 0;
                    }
                    float before = dragon.m_21223_();
                    dragon.f_19802_ = 0;
                    // The amount argument is limited to 0.1–1,000,000. Comparing the before and
                    // after values in the report shows how much of it actually reached the
                    // dragon's health.
                    boolean hit = dragon.m_31120_(dragon.f_31080_, end.m_269111_().m_269075_(player(end)),
                            FloatArgumentType.getFloat(ctx, "amount"));
                    report(src, "HIT accepted=" + hit + " before=" + before + " after=" + dragon.m_21223_()
                            + " max=" + dragon.m_21233_() + " phase=" + dragon.m_31157_()
                            .m_31415_().m_7309_());
                    return 1;
                }))));
    }

    /**
     * Uses the same offline-mode UUID and name on every call, so prepare and hit share one
     * per-profile fake player from FakePlayerFactory.
     */
    private static FakePlayer player(ServerLevel end) {
        return FakePlayerFactory.get(end, new GameProfile(TestSupport.offlineUuid(
                "DragonProbe"), "DragonProbe"));
    }

    private static EnderDragon dragon(ServerLevel end) {
        EndDragonFight fight = end.m_8586_();
        // Null covers three cases: no fight, no recorded dragon UUID, or an entity under that UUID
        // that is not an EnderDragon.
        return fight == null || fight.m_288211_() == null
                ? null : end.m_8791_(fight.m_288211_()) instanceof EnderDragon dragon ? dragon : null;
    }

    /**
     * Returns 0 with the End's player count when no dragon is found, otherwise 1 after reporting
     * UUID, health, max health, deathTime and phase.
     */
    private static int status(CommandSourceStack src) {
        ServerLevel end = src.m_81377_().m_129880_(Level.f_46430_);
        EnderDragon dragon = dragon(end);
        if (dragon == null) {
            report(src, "NO_DRAGON players=" + end.m_6907_().size());
            return 0;
        }
        report(src, "STATUS uuid=" + dragon.m_20148_() + " health=" + dragon.m_21223_()
                + " max=" + dragon.m_21233_() + " deathTime=" + dragon.f_31084_
                + " phase=" + dragon.m_31157_().m_31415_().m_7309_());
        return 1;
    }

    /**
     * Every probe message carries the [LRDRAGON] prefix followed by a status keyword such as
     * STATUS, HIT or NO_DRAGON.
     */
    private static void report(CommandSourceStack src, String text) {
        src.m_288197_(() -> Component.m_237113_("[LRDRAGON] " + text), false);
    }
}
