package dev.ralsalin;

import host.Host;
import host.HostConsole;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod's server on the stand-in host in a fresh directory per test class. */
public abstract class ConsoleTestBase {
    @TempDir
    protected static Path dir;
    protected static Host host;
    protected static HostConsole console;

    @BeforeAll
    static void startServer() throws IOException {
        start();
    }

    @AfterAll
    static void stopServer() {
        if (host != null) host.stop();
        host = null;
    }

    /** Starts (or, after a stop, restarts) the server in this class's directory. */
    protected static void start() throws IOException {
        host = Host.start(dir, true);
        console = new HostConsole(host);
    }

    protected static void restart() throws IOException {
        host.stop();
        start();
    }

    /** Runs console lines and returns all they printed. */
    protected static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(console.exec(line));
        return out.toString();
    }
}
