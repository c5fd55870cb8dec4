package dev.ralsalin.offer;

import dev.ralsalin.state.RunState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Expansion of an offer seed into a concrete {@link RunState.Offer}. The lines are derived deterministically
 * from the run id, offer index and seed: line 1 is drawn from the highest unlocked tier present in the pool,
 * followed by a weighted draw from all escalation-eligible materials.
 */
public final class OfferGenerator {

    private OfferGenerator() {}

    public static RunState.Offer generate(UUID runId, int index, long seed,
                                          MaterialPool pool, Set<String> stageFlags) {
        RunState.Offer offer = new RunState.Offer();
        // The offer id is random and not derived from the seed. Regenerating the same seed gives
        // the same lines under a new id.
        offer.offerId = UUID.randomUUID();
        // A negative index is clamped before seeding, so -1 and 0 produce identical lines.
        offer.index = Math.max(0, index);
        offer.seed = seed;
        offer.rerollUsed = false;

        OffersConfig esc = pool.escalation;
        // Identical run id, index and seed give identical draws. Reordering any rng use below
        // would change the lines produced by existing seeds.
        Random rng = new Random(mix(runId, offer.index, seed));

        int maxStage = allowedStageIndex(pool, offer.index, stageFlags);
        List<MaterialPool.Entry> candidates = pool.entriesUpTo(maxStage);
        if (candidates.isEmpty()) {
            // No eligible material: return an offer without lines instead of throwing.
            return offer;
        }

        // Capped by the candidate count because no material may repeat within one offer.
        int lineCount = Math.min(esc.linesFor(offer.index), candidates.size());

        // The opening line is drawn from the highest tier that has entries.
        Set<String> used = new HashSet<>();
        // presentTier <= maxStage, so the opening pick also belongs to candidates, and it counts
        // toward lineCount.
        int presentTier = highestTierWithEntries(pool, maxStage);
        if (presentTier >= 0) {
            MaterialPool.Entry top = pickWeighted(pool.entriesOfStage(presentTier), used, rng);
            if (top != null) {
                used.add(top.id);
                offer.lines.add(line(top, pool, esc, offer.index, rng));
            }
        }

        // Weighted draw without replacement for the remaining quantity lines.
        while (offer.lines.size() < lineCount) {
            MaterialPool.Entry e = pickWeighted(candidates, used, rng);
            // Null means every candidate is already used.
            if (e == null) {
                break;
            }
            used.add(e.id);
            offer.lines.add(line(e, pool, esc, offer.index, rng));
        }
        return offer;
    }

    private static RunState.Line line(MaterialPool.Entry e, MaterialPool pool, OffersConfig esc, int index, Random rng) {
        // The base is uniform in [min, max]. The nextInt bound is at least 2 here.
        int base = e.min + (e.max > e.min ? rng.nextInt(e.max - e.min + 1) : 0);
        int cap = quantityCap(e, esc);
        long tierStart = esc.tierStart(Math.max(0, pool.stageIndexOf(e.stage)));
        // Growth counts offers since the stage's scheduled start, not since its flag unlock. With
        // stageEvery 5 and nether at index 2, offer 13 grows with index 3.
        int growthIndex = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, index - tierStart));
        int count = esc.grow(base, cap, growthIndex);
        if (count < 1) {
            count = 1;
        }
        return new RunState.Line(e.id, count);
    }

    /**
     * Absolute line cap: material-specific via {@link MaterialPool.Entry#quantityCap}, otherwise derived
     * from the configured random range but still bounded by the global stack count and total-item ceilings.
     */
    public static int quantityCap(MaterialPool.Entry entry, OffersConfig config) {
        // Long arithmetic avoids overflow. For example, max 20 with no quantityCap gives 80, stack
        // cap 64*3 = 192, line ceiling 192, so the cap is 80.
        long materialCap = entry.quantityCap > 0 ? entry.quantityCap : Math.max(1L, entry.max * 4L);
        long stackCap = (long) entry.stackMax * config.maxStacksPerLine;
        return (int) Math.max(1L, Math.min(materialCap,
                Math.min(stackCap, config.maxCountPerLine)));
    }

    /** Generates the offer that follows {@code previousIndex}. */
    public static RunState.Offer generateNext(UUID runId, int previousIndex, long seed,
                                              MaterialPool pool, Set<String> stageFlags) {
        // At Integer.MAX_VALUE the sum wraps negative, and generate() then treats it as index 0.
        return generate(runId, previousIndex + 1, seed, pool, stageFlags);
    }

    /**
     * Highest material tier eligible at this index: the index schedule, capped by the stages unlocked
     * through {@code stageFlags}.
     */
    public static int allowedStageIndex(MaterialPool pool, int index, Set<String> stageFlags) {
        int byIndex = pool.escalation.stageIndexFor(index, pool.stages.size());
        // Stage 0 is always unlocked. Unlocking stops at the first locked stage, even if later
        // stages are flagged.
        int unlocked = 0;
        for (int i = 1; i < pool.stages.size(); i++) {
            String stage = pool.stages.get(i);
            // Stages named "overworld..." are always unlocked; any other stage needs its name among the flags.
            if (stage.startsWith("overworld") || stageFlags.contains(stage)) {
                unlocked = i;
            } else {
                break;
            }
        }
        // Example: index 12 with stageEvery 5 gives byIndex 2. With nether unflagged, unlocked is
        // 1, so the result is 1.
        return Math.min(byIndex, unlocked);
    }

    /** Highest tier (index in {@link MaterialPool#stages}) at or below {@code maxStage} that has entries. */
    public static int highestTierWithEntries(MaterialPool pool, int maxStage) {
        for (int s = Math.min(maxStage, pool.stages.size() - 1); s >= 0; s--) {
            if (!pool.entriesOfStage(s).isEmpty()) {
                return s;
            }
        }
        return -1;
    }

    /** Weighted-random pick from {@code candidates}, skipping ids in {@code exclude}; null if none. */
    private static MaterialPool.Entry pickWeighted(List<MaterialPool.Entry> candidates,
                                                   Set<String> exclude, Random rng) {
        long total = 0;
        List<MaterialPool.Entry> usable = new ArrayList<>(candidates.size());
        for (MaterialPool.Entry e : candidates) {
            if (exclude.contains(e.id)) {
                continue;
            }
            usable.add(e);
            // Weights are at least 1 after prepare(), so total > 0 whenever usable is non-empty.
            total += e.weight;
        }
        if (usable.isEmpty() || total <= 0) {
            return null;
        }
        // The roll lies in [0, total). For weights 110, 110, 120, a roll of 215 picks the second
        // entry (acc 110, then 220).
        long roll = (long) (rng.nextDouble() * total);
        long acc = 0;
        for (MaterialPool.Entry e : usable) {
            acc += e.weight;
            if (roll < acc) {
                return e;
            }
        }
        // Reached only if rounding leaves the roll at or above the final sum.
        return usable.get(usable.size() - 1);
    }

    /** Deterministic 64-bit mix of the run id, offer index and the seed. */
    public static long mix(UUID runId, int index, long seed) {
        // A null run id hashes as 0.
        long h = runId == null ? 0L : (runId.getMostSignificantBits() * 31L) ^ runId.getLeastSignificantBits();
        h = h * -7046029254386353131L + seed;
        h ^= index * -4658895280553007687L;
        // java.util.Random keeps only the low 48 bits of its seed. This shift folds the high bits
        // into them.
        h ^= (h >>> 31);
        return h;
    }

    /** A fresh seed for a new run. */
    public static long newSeed() {
        return new Random().nextLong();
    }
}
