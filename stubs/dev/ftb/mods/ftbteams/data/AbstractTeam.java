// Stand-in for FTB Teams' team base: id, owner, member ids and property values.
package dev.ftb.mods.ftbteams.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

public abstract class AbstractTeam implements Team {
    final TeamManager manager;
    final UUID id;
    UUID owner;
    final Set<UUID> members = new LinkedHashSet<>();
    final Map<TeamProperty<?>, Object> properties = new HashMap<>();
    boolean valid = true;
    public boolean dirty;

    AbstractTeam(TeamManager manager, UUID id, UUID owner) {
        this.manager = manager;
        this.id = id;
        this.owner = owner;
        members.add(owner);
    }

    public UUID getId() {
        return id;
    }

    public boolean isPartyTeam() {
        return false;
    }

    public boolean isPlayerTeam() {
        return false;
    }

    public boolean isValid() {
        return valid;
    }

    public Collection<UUID> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    public UUID getOwner() {
        return owner;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(TeamProperty<T> property) {
        return (T) properties.getOrDefault(property, property.defaultValue);
    }

    public <T> void setProperty(TeamProperty<T> property, T value) {
        properties.put(property, value);
    }

    public void markDirty() {
        dirty = true;
    }
}
