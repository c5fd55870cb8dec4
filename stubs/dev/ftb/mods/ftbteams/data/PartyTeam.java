// Stand-in for FTB Teams' PartyTeam: a multi-player team with an owner, invites, join/leave and ownership transfer.
package dev.ftb.mods.ftbteams.data;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PartyTeam extends AbstractTeam {
    public final Color4I color;
    private final Set<UUID> invited = new HashSet<>();

    PartyTeam(TeamManager manager, UUID id, UUID owner, Color4I color) {
        super(manager, id, owner);
        this.color = color;
    }

    @Override
    public boolean isPartyTeam() {
        return true;
    }

    /** Joins if the party is free to join or the player was invited; refused while in another party. */
    public void join(ServerPlayer player) {
        UUID p = player.m_20148_();
        Team current = manager.getTeamForPlayer(player).orElseThrow();
        if (current == this) return;
        // Refusals here are IllegalStateExceptions, while FTB Teams' party methods throw
        // CommandSyntaxException and return a command result; the same holds for invite, leave and
        // transferOwnership below.
        if (!valid) throw new IllegalStateException("The party no longer exists");
        if (current.isPartyTeam()) throw new IllegalStateException(player.m_36316_().getName() + " is already in a party");
        if (!getProperty(TeamProperties.FREE_TO_JOIN) && !invited.remove(p)) {
            throw new IllegalStateException(player.m_36316_().getName() + " has not been invited");
        }
        members.add(p);
        manager.partyOf.put(p, id);
        markDirty();
    }

    public void invite(ServerPlayer from, Collection<GameProfile> players) {
        if (!members.contains(from.m_20148_())) throw new IllegalStateException("Only party members can invite");
        for (GameProfile g : players) invited.add(g.getId());
    }

    /** The player goes back to their own team; the last member leaving disbands the party. */
    public void leave(UUID player) {
        if (!members.contains(player)) throw new IllegalStateException(player + " is not a member");
        if (player.equals(owner) && members.size() > 1) throw new IllegalStateException("The owner must transfer ownership first");
        members.remove(player);
        manager.partyOf.remove(player);
        markDirty();
        if (members.isEmpty()) {
            valid = false;
            manager.teams.remove(id);
        }
    }

    public void transferOwnership(CommandSourceStack from, GameProfile to) {
        Entity e = from.m_81373_();
        if (e == null || !owner.equals(e.m_20148_())) throw new IllegalStateException("Only the owner can transfer ownership");
        if (!members.contains(to.getId())) throw new IllegalStateException(to.getName() + " is not a member");
        owner = to.getId();
        markDirty();
    }
}
