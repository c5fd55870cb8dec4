// Stand-in host console: starts the mod's server in a directory and reads console lines until `stop`.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;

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
        while (host.server.isRunning() && (line = in.readLine()) != null) {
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
                case "wait" -> host.tick(20 * Integer.parseInt(a[1]));
                // lives verbs
                // exchange and client verbs
                case "client" -> host.attachClient(player(a[1]));
                // hud, title and key verbs
                // quest verbs
                // content verbs
                // retry verbs
                // compat verbs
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

    private static String rest(String line, int words) {
        return line.split("\\s+", words + 1).length > words ? line.split("\\s+", words + 1)[words] : "";
    }
}
