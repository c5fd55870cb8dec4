// Stand-in for Mojang's InputConstants: input keys by their names ("key.keyboard.g"), one shared Key per name.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Map<String, Key> NAMES = new ConcurrentHashMap<>();

    public static Key m_84851_(String name) {
        return NAMES.computeIfAbsent(name, Key::new);
    }

    public static final class Key {
        private final String name;

        private Key(String name) {
            this.name = name;
        }

        public String m_84874_() {
            return name;
        }
    }
}
