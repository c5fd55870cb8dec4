package dev.ralsalin.econ;

import com.mojang.logging.LogUtils;

import dev.ralsalin.offer.MaterialPool;
import dev.ralsalin.offer.OfferGenerator;
import dev.ralsalin.state.RunState;
import dev.ralsalin.state.RunStateManager;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** Cross-run economy glue: the material pool + offer generation. */
public final class Economy {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** One pool per MinecraftServer instance, keyed by the server rather than a single static. */
    private static final Map<MinecraftServer, MaterialPool> POOLS = new ConcurrentHashMap<>();

    private Economy() {}

    public static Path materialsPath(MinecraftServer server) {
        return server.m_6237_().toPath().resolve("config").resolve("ralsalin").resolve("materials.json");
    }

    /** Load (or seed) the material pool from the config file and cache it for {@code server}. */
    public static MaterialPool load(MinecraftServer server) {
        MaterialPool pool = MaterialPool.loadOrCreate(materialsPath(server));
        // This replaces any pool already cached for this server, so calling load again swaps in a
        // fresh copy read from the file.
        POOLS.put(server, pool);
        return pool;
    }

    /** The pool for {@code server}. If {@link #load} has not run yet, loads it with a warning rather
     *  than throwing. */
    public static MaterialPool pool(MinecraftServer server) {
        MaterialPool pool = POOLS.get(server);
        if (pool == null) {
            LOGGER.warn("[ralsalin] Material pool requested before load; loading it now.");
            pool = load(server);
        }
        return pool;
    }

    /** Drop the pool for a stopping server. */
    public static void remove(MinecraftServer server) {
        // Without this, the map keeps the stopped server and its pool reachable.
        POOLS.remove(server);
    }

    /**
     * If the run is ACTIVE and has no current offer lines, generate one as a {@link RunStateManager}
     * mutation. Returns true if it generated an offer. A no-op on locked, offer-pending or non-ACTIVE runs.
     */
    public static boolean ensureOffer(MinecraftServer server) {
        RunStateManager mgr = RunStateManager.get(server);
        if (mgr == null || mgr.isLocked()) return false;
        RunState s = mgr.state();
        if (s.state != RunState.State.ACTIVE) return false;
        // An offer that still has lines is kept. Only a missing or empty offer leads to
        // generation.
        if (s.currentOffer != null && !s.currentOffer.lines.isEmpty()) return false;
        final MaterialPool pool = pool(server);
        // The seed is drawn outside the mutation so the same value appears in the mutation label
        // and reaches the generator.
        final long seed = OfferGenerator.newSeed();
        // Carry the index forward from the current (empty) offer, if any.
        final int index = s.currentOffer != null ? s.currentOffer.index : 0;
        mgr.mutate("offer generated index=" + index + " seed=" + seed, state -> {
            state.currentOffer = OfferGenerator.generate(state.runId, index, seed, pool, state.stageFlags);
            state.resetLineDeposits();                 // a fresh offer resets all line deposits
        });
        // The offer is read back after mutate because the mutation replaced currentOffer.
        RunState.Offer o = mgr.state().currentOffer;
        LOGGER.info("[ralsalin] Offer {} (index {}) generated: {}", o.offerId, o.index, describe(o));
        return true;
    }

    /** One-line human description of an offer: {@code "4 x minecraft:sand"} for single-item; joined by
     *  {@code " + "} for multi-item. */
    public static String describe(RunState.Offer o) {
        if (o == null || o.lines.isEmpty()) return "<none>";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < o.lines.size(); i++) {
            if (i > 0) sb.append(" + ");
            RunState.Line l = o.lines.get(i);
            // For example, lines (4, minecraft:sand) and (2, minecraft:stone) give "4 x
            // minecraft:sand + 2 x minecraft:stone".
            sb.append(l.count).append(" x ").append(l.itemId);
        }
        return sb.toString();
    }
}
