package dev.ralsalin.client;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Moves known conflicting Lucky World key bindings from a shared default key
 * to a free one.
 */
public final class KeybindPlan {

    public record Binding(String name, String key, boolean unmodified) {}

    private record Rule(String name, String oldKey, String newKey) {}

    private static final List<Rule> RULES = List.of(
            new Rule("fullbrightnesstoggle.key.togglebrightness", "g", "f6"),
            new Rule("key.yakurum.damp_helmet_shoot", "g", "h"),
            new Rule("gui.xaero_new_waypoint", "b", "n"),
            new Rule("key.toms_storage.open_terminal", "b", "grave.accent"));

    private KeybindPlan() {}

    /** Returns only changed bindings; modified or unconflicted bindings are untouched. */
    public static Map<String, String> plan(List<Binding> bindings) {
        // Seeded with every current key, so a rule never moves a binding onto a key already in
        // use.
        HashSet<String> occupied = new HashSet<>();
        for (Binding binding : bindings) occupied.add(binding.key());
        LinkedHashMap<String, String> changes = new LinkedHashMap<>();
        for (Rule rule : RULES) {
            String oldKey = "key.keyboard." + rule.oldKey();
            String newKey = "key.keyboard." + rule.newKey();
            Optional<Binding> target = bindings.stream()
                    .filter(binding -> binding.name().equals(rule.name()))
                    .findFirst();
            if (target.isEmpty()) continue;
            // Only bindings the player left unmodified, and still on the expected old key, are
            // moved.
            if (!target.get().unmodified() || !target.get().key().equals(oldKey)) continue;
            // Only move the binding while another binding still shares the old key.
            if (bindings.stream().noneMatch(binding -> !binding.name().equals(rule.name())
                    && changes.getOrDefault(binding.name(), binding.key()).equals(oldKey))) continue;
            if (occupied.contains(newKey)) continue;
            changes.put(rule.name(), newKey);
            // Claimed here so a later rule cannot pick the same new key. Rule order therefore
            // decides who wins.
            occupied.add(newKey);
        }
        return changes;
    }
}
