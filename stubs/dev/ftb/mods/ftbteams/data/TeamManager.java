// Stand-in for FTB Teams' team manager: all teams by id; each player is in their own team or one party.
package dev.ftb.mods.ftbteams.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class TeamManager {
    private final MinecraftServer server;
    final Map<UUID, AbstractTeam> teams = new LinkedHashMap<>();
    /** Player id to the id of the party they are in; absent = in their own player team. */
    final Map<UUID, UUID> partyOf = new HashMap<>();

    public TeamManager(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Collection<? extends Team> getTeams() {
        return teams.values();
    }

    public Optional<Team> getTeamByID(UUID id) {
        return Optional.ofNullable(teams.get(id));
    }

    /** The player's current team; their own player team is made the first time they are seen. */
    public Optional<Team> getTeamForPlayer(ServerPlayer player) {
        UUID id = player.m_20148_();
        teams.computeIfAbsent(id, k -> {
            PlayerTeam own = new PlayerTeam(this, k);
            own.setProperty(TeamProperties.DISPLAY_NAME, player.m_36316_().getName());
            return own;
        });
        return Optional.ofNullable(teams.get(partyOf.getOrDefault(id, id)));
    }

    public Team createPartyTeam(ServerPlayer owner, String name, String description, Color4I color) {
        if (getTeamForPlayer(owner).orElseThrow().isPartyTeam()) {
            throw new IllegalStateException(owner.m_36316_().getName() + " is already in a party");
        }
        PartyTeam party = new PartyTeam(this, UUID.randomUUID(), owner.m_20148_(), color);
        party.setProperty(TeamProperties.DISPLAY_NAME, name);
        party.setProperty(TeamProperties.DESCRIPTION, description);
        teams.put(party.id, party);
        partyOf.put(owner.m_20148_(), party.id);
        return party;
    }
}
