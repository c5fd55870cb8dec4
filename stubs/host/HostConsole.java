// Stand-in host console: starts the mod's server in a directory and reads console lines until `stop`.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Usage: {@code HostConsole <server-dir> [--singleplayer]}. A line starting with {@code /} is a console
 * command; other lines are host actions, one verb each (see README).
 */
public final class HostConsole {
    private final Host host;

    public HostConsole(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: HostConsole <server-dir> [--singleplayer]");
            System.exit(2);
        }
        Host host = Host.start(Path.of(args[0]), !Arrays.asList(args).contains("--singleplayer"));
        HostConsole console = new HostConsole(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.server.isRunning() && host.minecraft.running && (line = in.readLine()) != null) {
            if (line.trim().equals("stop")) break;
            console.run(line);
        }
        host.stop();
    }

    /** Runs one console line and returns what it printed. */
    public String exec(String line) {
        return Host.capture(() -> run(line));
    }

    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            host.command(line.substring(1), host.consoleSource());
            return;
        }
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> host.join(a[1]);
                case "leave" -> host.server.m_6846_().remove(player(a[1]));
                case "op" -> host.server.m_6846_().setOp(player(a[1]).m_36316_(), Integer.parseInt(a[2]));
                case "as" -> host.command(rest(line, 2).replaceFirst("^/", ""), player(a[1]).m_20203_());
                case "tick" -> host.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "wait" -> host.waitSeconds(Integer.parseInt(a[1]));
                // lives verbs
                case "die" -> { if (!player(a[1]).m_6469_(player(a[1]).m_9236_().m_269111_().source(a.length > 2 ? a[2] : "generic", null), Float.MAX_VALUE)) System.out.println(a[1] + " was not hurt"); }
                case "respawn" -> host.server.m_6846_().respawn(player(a[1]));
                case "dim" -> { ServerPlayer p = player(a[1]); p.m_8999_(host.server.m_129880_(dimension(a[2])), p.m_20185_(), p.m_20186_(), p.m_20189_(), 0, 0); }
                case "gamemode" -> { ServerPlayer p = player(a[1]); p.m_143403_(GameType.valueOf(a[2].toUpperCase(Locale.ROOT))); System.out.println(a[1] + " is in " + p.f_8941_.m_9290_().m_46405_()); }
                // exchange and client verbs
                case "client" -> host.attachClient(player(a[1]));
                case "give" -> host.give(player(a[1]), a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1);
                case "save" -> { host.server.m_6846_().save(player(a[1])); System.out.println("Saved " + a[1]); }
                case "exchange" -> dev.ralsalin.client.ClientHooks.openExchange();
                case "screen" -> host.screen();
                case "click" -> host.click(rest(line, 1));
                case "action" -> host.clientAction(a[1], rest(line, 2));
                // hud, title and key verbs
                case "hud" -> host.hud();
                case "clientcmd" -> host.clientCommand(rest(line, 1).replaceFirst("^/", ""));
                case "title" -> host.minecraft.m_91152_(new TitleScreen(false));
                case "keymap" -> host.addKeyMapping(a[1], a[2]);
                case "keys" -> { for (KeyMapping k : host.minecraft.f_91066_.f_92059_) System.out.println(k.m_90860_() + " " + k.getKey().m_84874_()); }
                // quest verbs
                case "quests" -> HostQuests.show();
                case "task" -> HostQuests.click(a[1]);
                case "craft" -> HostQuests.craft(player(a[1]), a[2]);
                // content verbs
                case "setblock" -> ContentVerbs.setblock(a.length > 5 ? player(a[5]).m_9236_() : host.server.m_129783_(), a);
                case "use" -> ContentVerbs.use(player(a[1]), a);
                case "mine" -> ContentVerbs.mine(player(a[1]), a);
                case "seed" -> ContentVerbs.seed(host, Long.parseLong(a[1]));
                case "loot" -> ContentVerbs.loot(host, a);
                case "entities" -> ContentVerbs.entities(host);
                case "hurt", "kill" -> ContentVerbs.hurt(host, a);
                case "convert" -> ContentVerbs.convert(host, a[1]);
                // retry verbs
                // compat verbs
                case "template" -> System.out.println(host.template(a[1]));
                case "hammers" -> System.out.println("Hammers: " + org.betterx.bclib.recipes.AnvilRecipe.getAllHammers().stream().map(net.minecraft.core.registries.BuiltInRegistries.f_257033_::m_7981_).toList());
                default -> System.out.println("Unknown host action '" + a[0] + "'");
            }
        } catch (RuntimeException e) {
            System.out.println("Host action failed: " + e);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = host.player(name);
        if (p == null) throw new IllegalArgumentException("No online player " + name);
        return p;
    }

    private static ResourceKey<Level> dimension(String name) {
        return switch (name) {
            case "overworld" -> Level.f_46428_;
            case "nether" -> Level.f_46429_;
            case "end" -> Level.f_46430_;
            default -> throw new IllegalArgumentException("Unknown dimension " + name);
        };
    }

    private static String rest(String line, int words) {
        return line.split("\\s+", words + 1).length > words ? line.split("\\s+", words + 1)[words] : "";
    }
}
