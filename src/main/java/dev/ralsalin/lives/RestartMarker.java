package dev.ralsalin.lives;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The host's {@code .reboot} marker in the server directory. The host reboots the server when it
 * finds the marker after a halt.
 */
public final class RestartMarker {

    static final String NAME = ".reboot";

    private RestartMarker() {
    }

    /** Proves the marker can be written in the directory; nothing is left behind. */
    public static void preflight(Path serverDir) throws IOException {
        if (Files.isSymbolicLink(serverDir.resolve(NAME))) throw new IOException(NAME + " is a symlink; refusing to write");
        Path probe = Files.createTempFile(serverDir, NAME + ".", ".ralsalin-tmp");
        try (FileChannel ch = FileChannel.open(probe, StandardOpenOption.WRITE)) {
            ch.force(true);
        } finally {
            Files.deleteIfExists(probe);
        }
    }

    /** Writes the marker durably: forced to disk, then moved into place. */
    public static void publish(Path serverDir) throws IOException {
        RetryJournal.atomicWrite(serverDir.resolve(NAME), "");
    }
}
