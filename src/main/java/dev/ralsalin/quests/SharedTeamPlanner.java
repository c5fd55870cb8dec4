package dev.ralsalin.quests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Pure, API-free decisions for {@link SharedQuestTeam}: who anchors the party and who still needs
 * to join. {@link FtbTeamsBridge} only executes mutations.
 */
public final class SharedTeamPlanner {

    /** One online player as the planner needs to see them. */
    public record Seen(UUID player, @Nullable UUID teamId, boolean teamIsParty, boolean teamIsPlayerTeam) {}

    /** How the party should be established this pass (if it isn't already). */
    public enum Establish { KEEP, ADOPT, CREATE, NONE }

    public record Plan(Establish establish, @Nullable UUID partyId, @Nullable UUID anchor, List<UUID> toJoin) {}

    private SharedTeamPlanner() {}

    /**
     * Plan one reconciliation pass adopt-first.
     *
     * @param recordedParty the recorded party id, or null if none was recorded
     * @param recordedValid whether the recorded party is still a valid party
     */
    public static Plan plan(Set<UUID> roster, Set<UUID> observers, List<Seen> online,
                            @Nullable UUID recordedParty, boolean recordedValid, Collection<UUID> partyMembers) {
        List<Seen> eligible = new ArrayList<>();
        for (Seen s : online) {
            if (roster.contains(s.player()) && !observers.contains(s.player())) eligible.add(s);
        }
        // A valid recorded party always wins, even with nobody eligible online (toJoin is then
        // empty).
        if (recordedParty != null && recordedValid) {
            return new Plan(Establish.KEEP, recordedParty, null, missing(eligible, recordedParty, partyMembers));
        }
        if (eligible.isEmpty()) return new Plan(Establish.NONE, null, null, List.of());

        // Adopt the party of the first eligible player who is in one.
        for (Seen s : eligible) {
            if (s.teamId() != null && s.teamIsParty()) {
                // Live members of the adopted party aren't known here, so missing() relies on each
                // player's team id to skip those already in it.
                return new Plan(Establish.ADOPT, s.teamId(), s.player(), missing(eligible, s.teamId(), List.of()));
            }
        }
        // No party anywhere: create one around the first player that still has their own team.
        for (Seen s : eligible) {
            // Every eligible player with a team reached here has a non-party team. Players with no
            // team can't anchor.
            if (s.teamId() != null && s.teamIsPlayerTeam()) {
                List<UUID> rest = new ArrayList<>();
                // Everyone else eligible must join, since the new party starts with only the
                // anchor.
                for (Seen o : eligible) if (!o.player().equals(s.player())) rest.add(o.player());
                return new Plan(Establish.CREATE, null, s.player(), rest);
            }
        }
        // Eligible players exist, but none has a team to build on.
        return new Plan(Establish.NONE, null, null, List.of());
    }

    private static List<UUID> missing(List<Seen> eligible, UUID partyId, Collection<UUID> partyMembers) {
        List<UUID> out = new ArrayList<>();
        for (Seen s : eligible) {
            // A player counts as in the party if listed as a member or if their current team is
            // the party.
            if (!partyMembers.contains(s.player()) && !partyId.equals(s.teamId())) out.add(s.player());
        }
        return out;
    }

    /**
     * The next owner when the current owner logs off: the first other online player who is a
     * party member, or null if the leaving player isn't the owner.
     */
    @Nullable
    public static UUID successor(UUID leaving, @Nullable UUID owner, List<UUID> online, Collection<UUID> partyMembers) {
        if (owner == null || !owner.equals(leaving)) return null;
        // Candidates are taken in the order of the online list.
        for (UUID u : online) if (!u.equals(leaving) && partyMembers.contains(u)) return u;
        return null;
    }
}
