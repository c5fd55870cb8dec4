// Stand-in for Minecraft's LanguageManager: the selected game language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String selected = "en_us";
}
