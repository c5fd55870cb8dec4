// Stand-in for Minecraft's Stat: one counted statistic, known by its name (e.g. minecraft.custom:minecraft.deaths).
package net.minecraft.stats;

public class Stat<T> {
    private final String name;

    Stat(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
