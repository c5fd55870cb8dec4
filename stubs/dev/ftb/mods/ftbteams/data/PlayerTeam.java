// Stand-in for FTB Teams' PlayerTeam: every player's own one-member team (its id is the player's id).
package dev.ftb.mods.ftbteams.data;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public class PlayerTeam extends AbstractTeam {
    PlayerTeam(TeamManager manager, UUID player) {
        super(manager, player, player);
    }

    /** Empty while the player is in a party. */
    @Override
    public Collection<UUID> getMembers() {
        return manager.partyOf.containsKey(id) ? Set.of() : super.getMembers();
    }

    @Override
    public boolean isPlayerTeam() {
        return true;
    }
}
