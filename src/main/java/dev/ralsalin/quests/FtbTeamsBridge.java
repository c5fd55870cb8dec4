package dev.ralsalin.quests;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * The FTB Teams calls ralsalin uses. Every call catches failures, so a missing or changed FTB Teams degrades the party feature — with a log
 * line and a "not available" result — instead of crashing the server.
 */
public final class FtbTeamsBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Party IDs that already got a branding retry warning, so a failing update logs once per party instead of on every attempt.
     */
    private static final Set<UUID> BRANDING_WARNED = new HashSet<>();

    private FtbTeamsBridge() {
    }

    /**
     * Any failure, including absent FTB Teams classes, reads as not loaded.
     */
    public static boolean isLoaded() {
        try {
            return FTBTeamsAPI.api().isManagerLoaded();
        } catch (Throwable t) {
            return false;
        }
    }

    @Nullable
    public static Team teamById(UUID id) {
        try {
            return FTBTeamsAPI.api().getManager().getTeamByID(id).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static Team teamOf(ServerPlayer p) {
        try {
            return FTBTeamsAPI.api().getManager().getTeamForPlayer(p).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * An empty list on failure makes the membership check that ends joinParty read false.
     */
    public static Collection<UUID> members(Team t) {
        try {
            return t.getMembers();
        } catch (Throwable e) {
            return List.of();
        }
    }

    /**
     * Create the run's shared party owned by {@code player}.
     *
     * @param name the party's display name
     * @return the new party, or {@code null} if it could not be created
     */
    @Nullable
    public static Team createParty(ServerPlayer player, String name) {
        try {
            Team party = FTBTeamsAPI.api().getManager().createPartyTeam(player, name,
                    "Shared Lucky World adventure", Color4I.rgb(0xFFAA00));
            // A result that is not a party team counts as failure and is not logged.
            return party != null && party.isPartyTeam() ? party : null;
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] Could not create the shared quest party.", t);
            return null;
        }
    }

    /**
     * Rename an old "Lucky Run" shared party to "Lucky World".
     *
     * <p>Only applies when the configured name is "Lucky World" and the party still carries one of the two known descriptions; a failed
     * update is retried on the next call.</p>
     */
    public static void migrateLegacyBranding(Team party, String configuredName) {
        try {
            if (!"Lucky World".equals(configuredName)
                    || !"Lucky Run".equals(party.getProperty(TeamProperties.DISPLAY_NAME))) {
                return;
            }

            String description = party.getProperty(TeamProperties.DESCRIPTION);
            if (!"Shared Lucky Run adventure".equals(description)
                    && !"Shared Lucky World adventure".equals(description)) {
                return;
            }

            // The description is written before the name. If the name write then fails, the party
            // keeps "Lucky Run" with an accepted description, so the next call retries the whole
            // update.
            party.setProperty(TeamProperties.DESCRIPTION, "Shared Lucky World adventure");
            party.setProperty(TeamProperties.DISPLAY_NAME, "Lucky World");
            // Cleared on success so a later failure on the same party warns again.
            BRANDING_WARNED.remove(party.getId());
            LOGGER.info("[ralsalin] Renamed legacy shared party {} to Lucky World.", party.getId());
        } catch (Throwable t) {
            // Only the first failure per party warns; repeats stay silent until a success clears
            // the entry.
            if (BRANDING_WARNED.add(party.getId())) {
                LOGGER.warn("[ralsalin] Legacy party branding update deferred for {}; will retry.",
                        party.getId(), t);
            }
        }
    }

    /** Open the shared party to free joining. No-op if already set. */
    public static void setFreeToJoin(Team party) {
        try {
            if (!party.getProperty(TeamProperties.FREE_TO_JOIN)) {
                party.setProperty(TeamProperties.FREE_TO_JOIN, true);
                // Marked dirty only when the flag changed. Failures are logged at debug level
                // only.
                party.markDirty();
            }
        } catch (Throwable t) {
            LOGGER.debug("[ralsalin] free_to_join not set on the shared party: {}", t.toString());
        }
    }

    /**
     * Join {@code p} to the shared party, leaving any other party first.
     *
     * @return whether {@code p} is a member of the party afterwards
     */
    public static boolean joinParty(Team party, ServerPlayer p, @Nullable ServerPlayer helper) {
        if (!(party instanceof PartyTeam pt)) return false;
        // Leave any other party first, so the player's quest progress is not split from the shared party.
        Team current = teamOf(p);
        // Nothing is left when the player is in no party team or already in this one.
        if (current != null && current.isPartyTeam() && !current.getId().equals(party.getId())) {
            try {
                ((PartyTeam) current).leave(p.m_20148_());
            } catch (Throwable t) {
                LOGGER.warn("[ralsalin] {} could not leave party {}: {}",
                        p.m_36316_().getName(), current.getId(), t.toString());
                // No join is attempted while the player is still in another party.
                return false;
            }
        }
        try {
            pt.join(p);
        } catch (Throwable first) {
            // If the plain join is refused, fall back to an invite from the helper and join once more.
            if (helper == null) {
                LOGGER.warn("[ralsalin] join failed for {}: {}", p.m_36316_().getName(), first.toString());
                return false;
            }
            try {
                pt.invite(helper, List.of(p.m_36316_()));
                pt.join(p);
            } catch (Throwable second) {
                LOGGER.warn("[ralsalin] invite+join failed for {}: {}",
                        p.m_36316_().getName(), second.toString());
                return false;
            }
        }
        // The result comes from the member list, not from join returning normally, so a join that
        // adds nobody still yields false.
        return members(party).contains(p.m_20148_());
    }

    /** Transfer party ownership from {@code from} to {@code to}. */
    public static boolean transferOwnership(Team party, ServerPlayer from, ServerPlayer to) {
        if (!(party instanceof PartyTeam pt)) return false;
        try {
            // True only means nothing was thrown; ownership is not read back.
            pt.transferOwnership(from.m_20203_(), to.m_36316_());
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[ralsalin] ownership transfer failed: {}", t.toString());
            return false;
        }
    }
}
