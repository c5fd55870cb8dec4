package dev.ralsalin.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Crash-safe persistence of one compressed-NBT file ({@code <file>}) backed by a single
 * {@code <file>.bak} previous generation.
 *
 * <p>Write protocol:
 * <ol>
 *   <li>write the new {@link CompoundTag} to {@code <file>.tmp};</li>
 *   <li>{@code FileChannel.force(true)} to flush to disk;</li>
 *   <li>rename {@code <file>} → {@code <file>.bak} (REPLACE — this is the previous generation);</li>
 *   <li>{@code ATOMIC_MOVE} {@code <file>.tmp} → {@code <file>} (the new generation).</li>
 * </ol>
 * Load protocol: try {@code <file>}; on any parse/IO failure, fall back to {@code <file>.bak}.
 * If both are unreadable, return {@code CORRUPT}.
 *
 * <p>The first write after a {@link ReadResult.Status#OK OK} read with {@link ReadResult#fromBackup()} moves
 * the existing primary to a unique {@code <file>.corrupt.*} path instead of overwriting {@code <file>.bak}.
 */
public final class AtomicNbtFile {

    /** Outcome of {@link #read()}. */
    public static final class ReadResult {
        /** Load status. */
        public enum Status { ABSENT, OK, CORRUPT }

        private final Status status;
        private final CompoundTag tag;
        private final boolean fromBackup;
        private final IOException error;

        private ReadResult(Status status, CompoundTag tag, boolean fromBackup, IOException error) {
            this.status = status;
            this.tag = tag;
            this.fromBackup = fromBackup;
            this.error = error;
        }

        static ReadResult absent() {
            return new ReadResult(Status.ABSENT, null, false, null);
        }

        static ReadResult ok(CompoundTag tag, boolean fromBackup) {
            return new ReadResult(Status.OK, tag, fromBackup, null);
        }

        static ReadResult corrupt(IOException error) {
            return new ReadResult(Status.CORRUPT, null, false, error);
        }

        /** @return the load status. */
        public Status status() { return status; }

        /** @return {@code true} when neither the state file nor its backup existed. */
        public boolean isAbsent() { return status == Status.ABSENT; }

        /** @return {@code true} when the tag was read successfully (possibly from the backup). */
        public boolean isOk() { return status == Status.OK; }

        /** @return {@code true} when neither the primary nor the backup could be read. */
        public boolean isCorrupt() { return status == Status.CORRUPT; }

        /** @return {@code true} when the tag was read from the {@code .bak} backup (lossy recovery). */
        public boolean fromBackup() { return fromBackup; }

        /** @return the IO error, when {@link #isCorrupt()}; {@code null} otherwise. */
        public IOException error() { return error; }

        /** @return the loaded root tag, when {@link #isOk()}; empty otherwise. */
        public Optional<CompoundTag> tag() { return Optional.ofNullable(tag); }
    }

    private final Path file;
    private final Path tmp;
    private final Path bak;
    /** After falling back to {@code .bak} on load, the next write must not overwrite the only readable state. */
    private boolean preserveRecoveredBackup;

    /**
     * @param file the canonical state file (e.g. {@code run.dat})
     */
    public AtomicNbtFile(Path file) {
        this.file = file;
        // Both siblings sit in the same directory as the primary, so the final move stays on one
        // filesystem; for run.dat they are run.dat.tmp and run.dat.bak.
        this.tmp = file.resolveSibling(file.getFileName() + ".tmp");
        this.bak = file.resolveSibling(file.getFileName() + ".bak");
    }

    /** @return the canonical state file path. */
    public Path file() { return file; }

    /** @return the {@code .bak} backup path. */
    public Path bak() { return bak; }

    /**
     * Persist {@code tag} as the new generation using the {@code .tmp} → fsync → rename-primary-to-{@code .bak}
     * → {@code ATOMIC_MOVE .tmp} → {@code <file>} protocol.
     *
     * @throws IOException if any filesystem step fails
     */
    public void write(CompoundTag tag) throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            // The output stream below does not create missing parent directories, so the first
            // write into a new world folder needs this.
            Files.createDirectories(parent);
        }

        // TRUNCATE_EXISTING makes a .tmp left over from an interrupted write get fully overwritten
        // rather than partly reused.
        try (OutputStream out = Files.newOutputStream(tmp,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            NbtIo.m_128947_(tag, out);
        }

        // fsync the .tmp file so the new generation is durable before it replaces the previous one.
        try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
            // force(true) also flushes file metadata, so the .tmp contents are on disk before any
            // rename below.
            channel.force(true);
        }

        // The primary was unreadable on the last read, so it is moved aside under a unique
        // .corrupt.<uuid> name and .bak, the only readable generation, is left untouched. The
        // random suffix keeps earlier .corrupt files from being replaced.
        if (Files.exists(file) && preserveRecoveredBackup) {
            Files.move(file, file.resolveSibling(file.getFileName() + ".corrupt." + java.util.UUID.randomUUID()));
        } else if (Files.exists(file)) {
            // REPLACE_EXISTING discards the older .bak, so at most one previous generation is
            // kept.
            Files.move(file, bak, StandardCopyOption.REPLACE_EXISTING);
        }

        // Atomic publish of the new generation.
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Cleared only after the new primary is published; if any step above throws, the flag
        // stays set and a retry still protects .bak.
        preserveRecoveredBackup = false;
    }

    /**
     * Read the current generation: prefer {@code <file>}; fall back to {@code <file>.bak} (lossy recovery) when
     * the primary is missing/unreadable; report {@link ReadResult.Status#CORRUPT} when neither is readable.
     */
    public ReadResult read() {
        // ABSENT is reported only when both files are missing; a lone .bak still counts as
        // existing state.
        boolean fileExists = Files.exists(file);
        boolean bakExists = Files.exists(bak);

        if (!fileExists && !bakExists) {
            return ReadResult.absent();
        }

        IOException primaryError = null;
        if (fileExists) {
            try (InputStream in = Files.newInputStream(file)) {
                CompoundTag tag = NbtIo.m_128939_(in);
                // A readable primary returns at once, and .bak is not opened.
                return ReadResult.ok(tag, false);
            } catch (IOException ex) {
                primaryError = ex;
            }
        }

        if (bakExists) {
            try (InputStream in = Files.newInputStream(bak)) {
                CompoundTag tag = NbtIo.m_128939_(in);
                // This read has a side effect: the next write() on this instance will keep .bak
                // instead of replacing it.
                preserveRecoveredBackup = true;
                return ReadResult.ok(tag, true);
            } catch (IOException backupError) {
                if (primaryError != null) {
                    // The primary's failure is attached so the returned error carries both causes.
                    backupError.addSuppressed(primaryError);
                }
                return ReadResult.corrupt(backupError);
            }
        }

        // Reached only when the primary existed, failed to parse and no .bak exists, so
        // primaryError is set here.
        return ReadResult.corrupt(primaryError != null
                ? primaryError
                : new IOException("run.dat present but unreadable and no backup"));
    }
}
