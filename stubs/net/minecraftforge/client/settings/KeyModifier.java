// Stand-in for Forge's KeyModifier: the modifier key a key mapping needs held, NONE for a plain key.
package net.minecraftforge.client.settings;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE
}
