// Stand-in for FTB Teams' Team: a player's own team or a party, with members, owner and properties.
package dev.ftb.mods.ftbteams.api;

import java.util.Collection;
import java.util.UUID;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

public interface Team {
    UUID getId();

    boolean isPartyTeam();

    boolean isPlayerTeam();

    boolean isValid();

    Collection<UUID> getMembers();

    UUID getOwner();

    <T> T getProperty(TeamProperty<T> property);

    <T> void setProperty(TeamProperty<T> property, T value);

    void markDirty();
}
