// Stand-in for FTB Teams' team manager: all teams by id; each player is in their own team or one party; kept with the world.
package dev.ftb.mods.ftbteams.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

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
        // The player's own team is created lazily on the first lookup, whereas FTB Teams creates
        // it when the player logs in.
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

    private Path file() {
        return server.m_129843_(LevelResource.f_78182_).resolve("ftbteams").resolve("teams.dat");
    }

    /** Writes every team (id, owner, members, the properties set; a party's colour) into the world folder. */
    public void save() throws IOException {
        ListTag list = new ListTag();
        for (AbstractTeam team : teams.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", team.id);
            t.m_128362_("owner", team.owner);
            ListTag members = new ListTag();
            for (UUID m : team.members) members.add(NbtUtils.m_129226_(m));
            t.m_128365_("members", members);
            CompoundTag properties = new CompoundTag();
            team.properties.forEach((p, v) -> {
                if (v instanceof Boolean b) properties.m_128379_(p.id, b);
                else properties.m_128359_(p.id, (String) v);
            });
            t.m_128365_("properties", properties);
            if (team instanceof PartyTeam party) t.m_128405_("color", party.color.argb);
            list.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("teams", list);
        Files.createDirectories(file().getParent());
        try (OutputStream out = Files.newOutputStream(file())) { NbtIo.m_128947_(root, out); }
    }

    /** Reads the teams the world kept; a new world has none. */
    public void load() throws IOException {
        if (!Files.exists(file())) return;
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file())) { root = NbtIo.m_128939_(in); }
        for (Tag tag : root.m_128437_("teams", 10)) {
            CompoundTag t = (CompoundTag) tag;
            UUID id = t.m_128342_("id");
            AbstractTeam team = t.m_128441_("color") ? new PartyTeam(this, id, t.m_128342_("owner"), Color4I.rgb(t.m_128451_("color")))
                    : new PlayerTeam(this, id);
            for (Tag m : t.m_128437_("members", 11)) {
                UUID member = NbtUtils.m_129233_(m);
                team.members.add(member);
                if (team.isPartyTeam()) partyOf.put(member, id);
            }
            CompoundTag properties = t.m_128469_("properties");
            // Only these three properties are read back, and save writes only Boolean and String
            // values, whereas FTB Teams saves and restores every team property it defines.
            for (TeamProperty<?> p : List.of(TeamProperties.DISPLAY_NAME, TeamProperties.DESCRIPTION, TeamProperties.FREE_TO_JOIN)) {
                if (properties.m_128441_(p.id)) team.properties.put(p, p.defaultValue instanceof Boolean ? properties.m_128471_(p.id) : properties.m_128461_(p.id));
            }
            teams.put(id, team);
        }
    }
}
