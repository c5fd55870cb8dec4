// Stand-in for Minecraft's KeyMapping: a named control bound to a key (and a Forge modifier), indexed by key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** Which mapping a pressed key triggers; rebuilt by m_90854_ after keys change. */
    public static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private final String name;
    private KeyModifier modifier;
    private InputConstants.Key key;

    public KeyMapping(String name, KeyModifier modifier, InputConstants.Key key) {
        this.name = name;
        this.modifier = modifier;
        this.key = key;
        ALL.put(name, this);
        MAP.put(key, this);
    }

    public String m_90860_() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.modifier = modifier;
        this.key = key;
    }

    public static void m_90854_() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) MAP.put(mapping.key, mapping);
    }
}
