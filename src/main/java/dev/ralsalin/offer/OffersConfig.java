package dev.ralsalin.offer;

/**
 * Tunable pacing for offers, read from the {@code escalation} section of {@code materials.json}.
 *
 * linesFor(index) = min(linesBase + index / linesEvery, maxLines);
 * stageIndexFor(index) = min(index / stageEvery, stageCount - 1);
 * grow(base, cap, index) = base + (cap - base) * (1 - exp(-countGrowthPerIndex * index)), clamped to [base, cap].
 */
public final class OffersConfig {
    public int linesBase = 2;
    public int linesEvery = 6;
    public int maxLines = 4;

    /** Quantity-growth sensitivity per offer index. */
    public double countGrowthPerIndex = 0.035;

    public int maxCountPerLine = 192;
    /** Global stack multiplier used as a fallback quantity ceiling. */
    public int maxStacksPerLine = 3;

    /** Offer-index cadence between material stages. */
    public int stageEvery = 5;

    /**
     * Floors the integer values at 1, caps {@code linesBase} at {@code maxLines} and resets a non-positive
     * or NaN growth rate to the default. Safe on any instance.
     */
    public void normalize() {
        if (linesBase < 1) {
            linesBase = 1;
        }
        if (maxLines < 1) {
            maxLines = 1;
        }
        if (linesBase > maxLines) {
            linesBase = maxLines;
        }
        if (linesEvery < 1) {
            linesEvery = 1;
        }
        if (stageEvery < 1) {
            stageEvery = 1;
        }
        if (maxCountPerLine < 1) {
            maxCountPerLine = 1;
        }
        if (maxStacksPerLine < 1) {
            maxStacksPerLine = 1;
        }
        // The negated comparison is already true for NaN, zero and negatives. All three reset to
        // the default.
        if (!(countGrowthPerIndex > 0.0) || Double.isNaN(countGrowthPerIndex)) {
            countGrowthPerIndex = 0.035;
        }
    }

    /** Line count for the given offer index; starts at {@code linesBase}, bounded by {@code maxLines}. */
    public int linesFor(int index) {
        if (index < 0) {
            index = 0;
        }
        // Example with the defaults: index 13 gives 2 + 13/6 = 4, which is capped at maxLines 4.
        // linesEvery must be >= 1 here.
        long n = (long) linesBase + (index / linesEvery);
        return (int) Math.min(n, maxLines);
    }

    /** Material tier for the given offer index. */
    public int stageIndexFor(int index, int stageCount) {
        if (index < 0) {
            index = 0;
        }
        long s = index / stageEvery;
        // A stage count of 0 or 1 always yields stage 0.
        return (int) Math.max(0L, Math.min(s, stageCount - 1L));
    }

    /** First offer index at which the given stage becomes eligible by schedule. */
    public long tierStart(int stageIndex) {
        // Computed as a long so a large stageEvery cannot overflow.
        return (long) Math.max(0, stageIndex) * stageEvery;
    }

    /**
     * Line quantity at the given growth index, saturating from {@code base} towards {@code cap}. A cap at or
     * below the base means "no growth" and returns that cap (minimum 1) regardless of index.
     */
    public int grow(int base, int cap, int index) {
        if (cap <= base) {
            // A cap below the base returns the cap, so the quantity can fall below the rolled
            // base.
            return Math.max(1, cap);
        }
        if (index <= 0) {
            return base;
        }
        // Example: base 10, cap 96, index 20, rate 0.035: t = 1 - e^-0.7 ≈ 0.503, so 10 + 86 *
        // 0.503 ≈ 53.
        double t = 1.0 - Math.exp(-countGrowthPerIndex * index);
        long v = Math.round(base + (cap - base) * t);
        if (v < base) {
            v = base;
        }
        if (v > cap) {
            v = cap;
        }
        return (int) v;
    }
}
