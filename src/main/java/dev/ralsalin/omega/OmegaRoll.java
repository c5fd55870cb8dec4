/*
 * Weighted outcome table for the Omega block: each constant carries a weight, whether it is
 * favorable (gold rather than red announcement), and a player-facing title. fromRoll maps a 0..99
 * draw onto the constants by cumulative weight, so the weights must total 100 (35 + 20 + 4 + 1 +
 * 40). Order matters too, since OmegaEvents treats constants up to SHARED_LIFE by ordinal as the
 * favorable ones.
 */
package dev.ralsalin.omega;

public enum OmegaRoll {
    ARMORY(7, true, "Omega armory"),
    MATERIAL_VAULT(7, true, "Material vault"),
    BLOCK_PARTY(7, true, "Block party"),
    EXPLORER_CACHE(7, true, "Explorer cache"),
    TOOL_VAULT(7, true, "Tools of fortune"),
    AXE_CHAMPION(5, true, "Defeat the Omega Executioner"),
    RAVAGER_CHAMPION(5, true, "Defeat the Omega Behemoth"),
    HUSK_CHAMPION(5, true, "Defeat the Omega Revenant"),
    EVOKER_CHAMPION(5, true, "Defeat the Omega Arcanist"),
    OMEGA_RELIC(2, true, "Omega miracle: relic"),
    OMEGA_TREASURY(2, true, "Omega miracle: treasury"),
    SHARED_LIFE(1, true, "Omega miracle: one shared life"),
    CRATER(5, false, "DISASTER: crater blast in 3 seconds"),
    CREEPER_AMBUSH(5, false, "DISASTER: charged creeper ambush in 3 seconds"),
    ANVIL_STORM(5, false, "DISASTER: anvil storm in 3 seconds"),
    THUNDERSTORM(5, false, "DISASTER: lightning strike zone in 3 seconds"),
    BEHEMOTH(5, false, "DISASTER: an unchained behemoth in 3 seconds"),
    SILVERFISH_SWARM(5, false, "CHAOS: the floor has teeth in 3 seconds"),
    WITCH_COVEN(5, false, "CHAOS: witches incoming in 3 seconds"),
    VEX_STORM(5, false, "CHAOS: vex storm in 3 seconds");

    public final int weight;
    public final boolean favorable;
    public final String title;

    OmegaRoll(int weight, boolean favorable, String title) {
        this.weight = weight;
        this.favorable = favorable;
        this.title = title;
    }

    /**
     * Subtracts weights in declaration order until the remainder goes negative: for 36, five
     * weights of 7 leave 1 and AXE_CHAMPION's 5 makes it -4, so 36 gives AXE_CHAMPION, while 59
     * gives SHARED_LIFE.
     */
    public static OmegaRoll fromRoll(int roll) {
        if (roll < 0 || roll >= 100)
            throw new IllegalArgumentException("Omega roll must be 0..99");
        for (OmegaRoll result : values()) {
            roll -= result.weight;
            if (roll < 0) return result;
        }
        throw new IllegalStateException("Omega weights must total 100");
    }
}
