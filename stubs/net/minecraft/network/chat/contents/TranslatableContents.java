// Stand-in for Minecraft's TranslatableContents: a translation key with arguments, resolved through a plain language map.
package net.minecraft.network.chat.contents;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    /** Translations known to the host (key -> pattern with %s / %1$s); unknown keys show as the key. */
    public static final Map<String, String> LANG = new HashMap<>();

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String m_237508_() { return key; }

    @Override public String text() {
        String pattern = LANG.get(key);
        if (pattern == null) return key;
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            int end = i + 1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
            if (pattern.charAt(end - 1) != '%' && pattern.startsWith("$s", end)) {
                out.append(arg(Integer.parseInt(pattern.substring(i + 1, end)) - 1));
                i = end + 1;
            } else if (pattern.charAt(i + 1) == 's') {
                out.append(arg(next++));
                i++;
            } else if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else out.append(c);
        }
        return out.toString();
    }

    private String arg(int index) {
        // A missing argument gives empty text here, unlike Minecraft, which treats it as a format
        // error and shows the raw pattern instead.
        if (index < 0 || index >= args.length) return "";
        return args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]);
    }
}
