/*
 * Declares the common Forge config spec covering restarts, deaths, shared lives, roster
 * enrollment, the ended-run game mode, bonus lives, purchase transactions, the dragon damage cap,
 * the shared quest party and chat announcements. The static block builds every value handle and
 * then COMMON_SPEC in one pass. The small accessors read those handles, turning string choices
 * into booleans or names. Most accessors call get() directly and so pass any read failure to the
 * caller; only observerNames falls back, to an empty list.
 */
package dev.ralsalin.config;

import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class RalsaLinConfig {
    public static final ForgeConfigSpec COMMON_SPEC;

    public static final ConfigValue<String> RESTART_BACKEND;
    public static final IntValue INITIAL_LIVES, LIVES_PER_CONTRIBUTOR;
    public static final ConfigValue<String> ROSTER_POLICY;
    public static final ConfigValue<List<? extends String>> OBSERVER_NAMES;

    public static final ConfigValue<String> ENDED_GAME_MODE;
    public static final BooleanValue ANNOUNCE_MESSAGES;

    public static final ConfigValue<String> BONUS_MODE;
    public static final BooleanValue BONUS_ENABLED;
    public static final IntValue TXN_VERIFY_RETRIES;
    public static final BooleanValue ALLOW_PURCHASE_WHILE_WON;

    public static final BooleanValue DRAGON_GOVERNOR_ENABLED;
    public static final DoubleValue DRAGON_CAP_PCT;
    public static final BooleanValue REAL_DEATH_EVERY_TIME;

    public static final BooleanValue SHARED_PARTY_ENABLED;
    public static final ConfigValue<String> SHARED_PARTY_NAME;

    public static boolean sharedPartyEnabled() {
        return SHARED_PARTY_ENABLED.get();
    }

    public static String partyName() {
        String configured = SHARED_PARTY_NAME.get();
        // Maps only the exact string Lucky Run to Lucky World; equals is case-sensitive, so lucky
        // run or any custom name passes through unchanged.
        return "Lucky Run".equals(configured) ? "Lucky World" : configured;
    }

    static {
        // Fields are assigned here in section order restart, deaths, lives, roster, gameover,
        // bonus, economy, dragon, quests, messages. Each push is matched by a pop, so every key
        // sits under its own table, for example lives.initialLives.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("restart");
        RESTART_BACKEND = b.comment(
                "manual refuses automatic shutdown; pebblehost publishes the host's .reboot "
                        + "marker then shuts down cleanly.", "Enable pebblehost only on a host with "
                        + "verified support for this marker. Countdown is 15 seconds and operator-only.")
                .defineInList("backend", "manual", List.of("manual", "pebblehost"));
        b.pop();
        b.push("deaths");
        REAL_DEATH_EVERY_TIME = b.comment(
                "Allow every death to create a grave and respawn normally after spending one shared life.",
                "false restores LuckyTweaks' non-final death heal/teleport behavior.")
                .define("realDeathEveryTime", true);
        b.pop();
        b.push("lives");
        INITIAL_LIVES = b.comment(
                "Shared lives when the first unique participant joins a run.",
                "An empty run contributes zero; existing deaths, bonuses, recoveries and grants are preserved.")
                .defineInRange("initialLives", 3, 0, 64);
        // With the defaults 3 and 2, four contributors give an allowance of 3 + 2 * (4 - 1) = 9. A
        // range floor of 0 lets either term be switched off.
        LIVES_PER_CONTRIBUTOR = b.comment(
                "Shared lives added by each additional unique participating UUID, once per run.",
                "Participant allowance = initialLives + livesPerContributor * (contributors - 1).",
                "Relogging does not add lives. Bonus lives, recoveries and admin grants are added separately.")
                .defineInRange("livesPerContributor", 2, 0, 64);
        b.pop();
        b.push("roster");
        ROSTER_POLICY = b.comment(
                "How roster/contributor enrollment happens while the run is ACTIVE.",
                "\"auto\": every logging-in player that is not an observer, not creative and not",
                "        spectator is enrolled (no participant size cap).",
                "\"manual\": only /ralsalin roster add enrolls players."
        ).defineInList("rosterPolicy", "auto", List.of("auto", "manual"));
        OBSERVER_NAMES = b.comment(
                "Player names that are observers from the start: never enrolled, never forced into",
                "the ended game mode, and contributing no allowance. /ralsalin observer add|remove",
                "maintains the persisted per-run list; this config seeds it by name at login."
        ).defineList("observers", Collections.emptyList(), o -> o instanceof String);
        b.pop();

        b.push("gameover");
        ENDED_GAME_MODE = b.comment(
                "Game mode forced on participants while the run is ENDED or RETIRED."
        ).defineInList("endedGameMode", "spectator", List.of("spectator", "adventure"));
        b.pop();

        b.push("bonus");
        BONUS_ENABLED = b.comment(
                "Enable the early onboarding bonus life (the quest-driven extra life)."
        ).define("bonusEnabled", true);
        BONUS_MODE = b.comment(
                "\"per_player\": every contributor UUID may claim one bonus life once per run.",
                "\"team\": exactly one bonus life exists per run, claimable by any contributor."
        ).defineInList("bonusMode", "per_player", List.of("per_player", "team"));
        b.pop();

        b.push("economy");
        // The count is of extra attempts beyond the first, so 0 means a single save+verify before
        // the transaction is locked, and the upper bound is 8.
        TXN_VERIFY_RETRIES = b.comment(
                "How many extra save+verify attempts a DEBITED transaction gets before it is",
                "locked for operator review. A locked transaction is never refunded and never",
                "auto-committed; it blocks all purchases until /ralsalin unlock."
        ).defineInRange("txnVerifyRetries", 1, 0, 8);
        ALLOW_PURCHASE_WHILE_WON = b.comment(
                "Allow life exchanges to continue after the dragon has been killed (won=true)."
        ).define("allowPurchaseWhileWon", true);
        b.pop();
        b.push("dragon");
        DRAGON_GOVERNOR_ENABLED = b.comment("Limit each hit on the End fight's own dragon.")
                .define("governorEnabled", true);
        // Stored as a fraction: 0.05 means one twentieth of maximum health per hit, 1.0 allows a
        // full-health hit, and the 0.001 floor keeps the cap above zero.
        DRAGON_CAP_PCT = b.comment("Maximum damage per hit as a fraction of maximum health.")
                .defineInRange("maxHealthFractionPerHit", 0.05D, 0.001D, 1.0D);
        b.pop();
        b.push("quests");
        SHARED_PARTY_ENABLED = b.comment(
                "Keep admitted participants in one shared FTB quest party.")
                .define("sharedParty", true);
        SHARED_PARTY_NAME = b.comment(
                "Display name for the shared quest party. The exact legacy default 'Lucky Run' is treated as 'Lucky World'; other spellings and custom names are kept.")
                .define("partyName", "Lucky World");
        b.pop();
        b.push("messages");
        ANNOUNCE_MESSAGES = b.comment(
                "Broadcast chat messages on end/continue/roster/recovery/victory changes."
        ).define("announceMessages", true);
        b.pop();

        COMMON_SPEC = b.build();
    }

    private RalsaLinConfig() {
    }

    public static boolean dragonGovernorEnabled() {
        return DRAGON_GOVERNOR_ENABLED.get();
    }

    public static double dragonCapPct() {
        return DRAGON_CAP_PCT.get();
    }

    /**
     * Uses equalsIgnoreCase, so auto in any casing counts; every other value, including manual,
     * yields false.
     */
    public static boolean autoRoster() {
        return "auto".equalsIgnoreCase(ROSTER_POLICY.get());
    }

    /**
     * Likewise true only for team in any casing; per_player and anything else yield false.
     */
    public static boolean teamBonus() {
        return "team".equalsIgnoreCase(BONUS_MODE.get());
    }

    public static List<? extends String> observerNames() {
        try {
            // Catches Throwable and returns an empty list, so a failed read seeds no observers
            // instead of propagating.
            return OBSERVER_NAMES.get();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }
}
