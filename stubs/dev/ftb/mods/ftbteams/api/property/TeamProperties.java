// Stand-in for FTB Teams' TeamProperties: the team settings the mod reads and writes.
package dev.ftb.mods.ftbteams.api.property;

public final class TeamProperties {
    public static final TeamProperty<String> DISPLAY_NAME = new TeamProperty<>("display_name", "");
    public static final TeamProperty<String> DESCRIPTION = new TeamProperty<>("description", "");
    public static final TeamProperty<Boolean> FREE_TO_JOIN = new TeamProperty<>("free_to_join", false);
}
