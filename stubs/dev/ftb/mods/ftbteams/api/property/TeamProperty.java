// Stand-in for FTB Teams' TeamProperty: a typed team setting with its default value.
package dev.ftb.mods.ftbteams.api.property;

public final class TeamProperty<T> {
    public final String id;
    public final T defaultValue;

    TeamProperty(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }
}
