package dev.ralsalin.lives;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Crash-safe journal for retrying a run.
 *
 * The journal records intent before the old world is touched. Archive names
 * are journal-owned rather than recalculated.
 */
public final class RetryJournal {

    public static final String FILE_NAME = "ralsalin-retry.json";
    public static final String ORIGIN_FILE = "ralsalin-origin.json";
    public static final int VERSION = 2;

    public enum Phase {
        PREPARED, RETIRED, PROPERTIES_PENDING, PROPERTIES_WRITTEN,
        ARCHIVED, DONE,
        /** Never valid in a stored journal. */
        SINGLEPLAYER
    }

    public enum Status { ABSENT, OK, CORRUPT }

    /** Plain-data result kind of a reconciliation step. */
    public enum Outcome {
        NONE,
        KEEP,
        RETIRE_NEEDED,
        REOPENED_OLD,
        DONE,
        FAIL_CLOSED
    }

    /** Mutable JSON bean (Gson reflection). */
    public static final class Entry {
        public int version = VERSION;
        public String phase = Phase.PREPARED.name();
        public String runId = "";
        public String newRunId = "";
        public String oldLevelName = "";
        public String newLevelName = "";
        public String archiveName = "";
        public String previousState = "";
        public String requestedAt = "";
        public String updatedAt = "";
        public String note = "Finished worlds are renamed, never deleted. Do not edit by hand.";

        public Phase phase() { return Phase.valueOf(phase); }
        /** True once the journal has reached or passed the given phase. */
        boolean atLeast(Phase p) { return phase().ordinal() >= p.ordinal(); }
    }

    public record Loaded(Status status, @Nullable Entry entry) {}

    /** A run as seen by its run.dat. */
    public record RunProbe(String runId, String state) {}
    public interface RunProbeReader {
        /** Null means unreadable. */
        @Nullable
        RunProbe read(Path worldDir);
    }

    /** Outcome of a reconciliation step. */
    public record Result(Outcome outcome, String message) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final Pattern LEVEL = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    private static final Pattern SUFFIX = Pattern.compile("^(.+)-r(\\d{1,6})$");
    private static final Set<String> RESERVED = Set.of(
            "CON","PRN","AUX","NUL","COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9",
            "LPT1","LPT2","LPT3","LPT4","LPT5","LPT6","LPT7","LPT8","LPT9");
    static final int MAX_LEVEL = 48;
    static final int MAX_ARCHIVE = 96;

    private RetryJournal() {}

    // ------------------------------------------------------------------
    // Names
    // ------------------------------------------------------------------

    /** True for a portable Windows/Unix folder name, bounded by max. */
    public static boolean isValidName(String name, int max) {
        if (name == null || name.isEmpty() || name.length() > max || !LEVEL.matcher(name).matches()) return false;
        if (name.endsWith(".") || name.endsWith(" ") || name.equals(".") || name.equals("..")) return false;
        String stem = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        return !RESERVED.contains(stem.toUpperCase(Locale.ROOT));
    }

    /** The family root: CurrentWorld-r2 -> CurrentWorld. */
    public static String baseName(String level) {
        Matcher m = SUFFIX.matcher(level);
        return m.matches() ? m.group(1) : level;
    }

    /** One higher than the highest existing generation for the same family. */
    static String nextLevelName(Path serverDir, String current) throws IOException {
        String base = baseName(current);
        int max = 0;
        try (Stream<Path> s = Files.list(serverDir)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Matcher m = SUFFIX.matcher(p.getFileName().toString());
                if (m.matches() && m.group(1).equals(base)) max = Math.max(max, Integer.parseInt(m.group(2)));
            }
        }
        String candidate = base + "-r" + (max + 1);
        if (Files.exists(serverDir.resolve(candidate), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("new level name '" + candidate + "' already exists");
        return candidate;
    }

    /** "<level>-ended-<id8>-<stamp>". */
    static String archiveName(String level, String runId, LocalDateTime now) {
        String shortId = runId.length() >= 8 ? runId.substring(0, 8) : runId;
        return level + "-ended-" + shortId + "-" + now.format(STAMP);
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    /** Reads the journal, classifying corrupt or schema-mismatched files. */
    public static Loaded load(Path serverDir) {
        Path p = serverDir.resolve(FILE_NAME);
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return new Loaded(Status.ABSENT, null);
        try {
            if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                return new Loaded(Status.CORRUPT, null);
            JsonObject json = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : List.of("version", "phase", "runId", "newRunId", "oldLevelName", "newLevelName", "archiveName"))
                if (!json.has(key) || json.get(key).isJsonNull()) return new Loaded(Status.CORRUPT, null);
            Entry e = GSON.fromJson(json, Entry.class);
            return validate(e) ? new Loaded(Status.OK, e) : new Loaded(Status.CORRUPT, null);
        } catch (Exception ex) {
            return new Loaded(Status.CORRUPT, null);
        }
    }

    /** Full structural gate shared by load and write. */
    static boolean validate(@Nullable Entry e) {
        if (e == null || e.version != VERSION) return false;
        try {
            if (Phase.valueOf(e.phase) == Phase.SINGLEPLAYER) return false;
            if (!UUID.fromString(e.runId).toString().equals(e.runId)) return false;
            if (!UUID.fromString(e.newRunId).toString().equals(e.newRunId)) return false;
            if (e.runId.equals(e.newRunId)) return false;
        } catch (RuntimeException ex) {
            return false;
        }
        if (!isValidName(e.oldLevelName, MAX_LEVEL) || !isValidName(e.newLevelName, MAX_LEVEL)
                || !isValidName(e.archiveName, MAX_ARCHIVE)) return false;
        return !e.oldLevelName.equalsIgnoreCase(e.newLevelName)
                && !e.oldLevelName.equalsIgnoreCase(e.archiveName)
                && !e.newLevelName.equalsIgnoreCase(e.archiveName);
    }

    /** Validates, stamps and atomically writes the journal. */
    public static void write(Path serverDir, Entry e) throws IOException {
        if (!validate(e)) throw new IOException("refusing to write an invalid retry journal");
        e.updatedAt = LocalDateTime.now().toString();
        atomicWrite(serverDir.resolve(FILE_NAME), GSON.toJson(e));
    }

    /**
     * Persists the journal at the given phase, restoring the previous
     * in-memory values if the write fails.
     */
    static void advance(Path serverDir, Entry e, Phase p) throws IOException {
        String previousPhase = e.phase;
        String previousUpdatedAt = e.updatedAt;
        e.phase = p.name();
        try {
            write(serverDir, e);
        } catch (IOException | RuntimeException ex) {
            e.phase = previousPhase;
            e.updatedAt = previousUpdatedAt;
            throw ex;
        }
    }

    /**
     * Returns why a managed restart should not proceed, or null if it may:
     * no journal, a retired run still on its old level, or a completed retry
     * for the newly opened pair without an existing receipt.
     */
    @Nullable
    public static String managedRestartProblem(Path directory, String activeLevel, RunProbe active) {
        Loaded loaded = load(directory);
        if (loaded.status() == Status.ABSENT) return null;
        if (loaded.status() == Status.CORRUPT) return "The retry journal is corrupt; inspect it before restarting.";
        Entry e = loaded.entry();
        if (e.phase() == Phase.DONE && e.newRunId.equals(active.runId()) && e.newLevelName.equals(activeLevel)) {
            Path receipt = directory.resolve("ralsalin-retry-completed-" + e.runId + ".json");
            return Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)
                    ? "The completed retry receipt already exists; inspect the journal history before restarting."
                    : null;
        }
        if (e.runId.equals(active.runId()) && e.oldLevelName.equals(activeLevel)) {
            if (e.phase() == Phase.RETIRED && "RETIRED".equals(active.state())) return null;
            return "A retry is already pending at phase " + e.phase
                    + "; inspect /ralsalin retry status and the host world setting ('"
                    + e.newLevelName + "') before restarting from the host.";
        }
        return "The retry journal belongs to a different run or world; inspect it before restarting.";
    }

    /** True when the journal durably records this run as RETIRED with the expected successor. */
    public static boolean isDurablyRetired(Path directory, UUID runId, String expectedNewRunId) {
        Loaded loaded = load(directory);
        return loaded.status() == Status.OK && loaded.entry().phase() == Phase.RETIRED
                && loaded.entry().runId.equals(runId.toString()) && loaded.entry().newRunId.equals(expectedNewRunId);
    }

    /** Same-directory temporary file, forced to disk, then atomically moved
     * over the target. */
    static void atomicWrite(Path target, String content) throws IOException {
        if (Files.isSymbolicLink(target)) throw new IOException(target + " is a symlink; refusing to write");
        Path dir = target.toAbsolutePath().getParent();
        Path tmp = Files.createTempFile(dir, target.getFileName() + ".", ".ralsalin-tmp");
        try {
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.WRITE)) { ch.force(true); }
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    // ------------------------------------------------------------------
    // Prepare
    // ------------------------------------------------------------------

    /** Builds and commits a complete PREPARED entry or reports the failure. */
    public static Entry prepare(Path serverDir, String activeLevel, UUID runId,
                                String previousState, LocalDateTime now) throws IOException {
        Loaded existing = load(serverDir);
        if (existing.status() != Status.ABSENT)
            throw new IOException("a retry journal already exists (" + existing.status() + ")");
        if (!isValidName(activeLevel, MAX_LEVEL))
            throw new IOException("level name '" + activeLevel + "' is not a plain folder name");
        Entry e = new Entry();
        e.runId = runId.toString();
        e.newRunId = UUID.randomUUID().toString();
        e.oldLevelName = activeLevel;
        e.newLevelName = nextLevelName(serverDir, activeLevel);
        e.archiveName = archiveName(activeLevel, e.runId, now);
        if (Files.exists(serverDir.resolve(e.archiveName), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("archive name '" + e.archiveName + "' already exists");
        e.previousState = previousState;
        e.requestedAt = now.toString();
        write(serverDir, e);
        return e;
    }

    // ------------------------------------------------------------------
    // Reconciliation
    // ------------------------------------------------------------------

    public static Result shutdown(Path serverDir, Entry e, String activeLevel, Path activeReal,
                                  RunProbeReader probe, Consumer<String> crash) throws IOException {
        if (!e.atLeast(Phase.RETIRED)) return new Result(Outcome.KEEP, "retire not durable yet; nothing done");
        if (e.phase() == Phase.DONE) return new Result(Outcome.NONE, "already done");
        if (!e.oldLevelName.equals(activeLevel))
            return new Result(Outcome.KEEP, "open level '" + activeLevel + "' is not the retired '" + e.oldLevelName + "'");
        Path worldDir = validatedWorldDir(serverDir, e.oldLevelName);
        if (worldDir == null || !worldDir.equals(activeReal))
            return new Result(Outcome.KEEP, "retired folder failed identity validation");
        if (!retiredRunIn(worldDir, e, probe))
            return new Result(Outcome.KEEP, "run.dat in the retired folder is not run " + e.runId + " in RETIRED");
        if (e.phase() == Phase.RETIRED) {
            if (Files.exists(serverDir.resolve(e.newLevelName), LinkOption.NOFOLLOW_LINKS))
                return new Result(Outcome.KEEP, "new level '" + e.newLevelName + "' already exists; refusing");
            advance(serverDir, e, Phase.PROPERTIES_PENDING);
        }
        if (e.phase() == Phase.PROPERTIES_PENDING) {
            reserveFreshWorld(serverDir, e);
            rewriteProperties(serverDir.resolve("server.properties"), e.newLevelName);
            crash.accept("AFTER_RETRY_PROPERTIES");
            advance(serverDir, e, Phase.PROPERTIES_WRITTEN);
        }
        return new Result(Outcome.KEEP, "new level reserved; old world will be archived at the next start");
    }

    private static void reserveFreshWorld(Path serverDir, Entry e) throws IOException {
        Path target = serverDir.resolve(e.newLevelName);
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (!hasOrigin(serverDir, e))
                throw new IOException("new level exists without this retry's origin receipt");
            return;
        }
        Path temporary = Files.createTempDirectory(serverDir, ".ralsalin-new-");
        atomicWrite(temporary.resolve(ORIGIN_FILE), GSON.toJson(e));
        Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
    }

    public static boolean hasOrigin(Path serverDir, Entry e) {
        Path target = serverDir.resolve(e.newLevelName);
        try {
            if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)
                    || !target.toRealPath().equals(serverDir.toRealPath().resolve(e.newLevelName))) return false;
            Path marker = target.resolve(ORIGIN_FILE);
            if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) return false;
            Entry origin = GSON.fromJson(Files.readString(marker), Entry.class);
            return validate(origin) && origin.runId.equals(e.runId) && origin.newRunId.equals(e.newRunId)
                    && origin.oldLevelName.equals(e.oldLevelName) && origin.newLevelName.equals(e.newLevelName);
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private static Result archiveOld(Path serverDir, Entry e, Path worldDir) throws IOException {
        Path dest = serverDir.resolve(e.archiveName);
        if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS))
            return new Result(Outcome.FAIL_CLOSED, "archive '" + e.archiveName + "' already exists; refusing to overwrite");
        if (!lockFree(worldDir))
            return new Result(Outcome.KEEP, "'" + e.oldLevelName + "' is still locked; retried at the next start");
        try {
            Files.move(worldDir, dest, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            return new Result(Outcome.KEEP, "old world not archived yet; retried at next start: " + ex.getMessage());
        }
        return new Result(Outcome.NONE, "archived");
    }

    /** Startup reconciliation without a crash hook. */
    public static Result startup(Path serverDir, Entry e, String activeLevel, @Nullable RunProbe activeRun,
                                 RunProbeReader probe) throws IOException {
        return startup(serverDir, e, activeLevel, activeRun, probe, ignored -> {});
    }

    public static Result startup(Path serverDir, Entry e, String activeLevel, @Nullable RunProbe activeRun,
                                 RunProbeReader probe, Consumer<String> crash) throws IOException {
        Phase p = e.phase();
        boolean activeIsOld = e.oldLevelName.equals(activeLevel);
        boolean activeIsNew = e.newLevelName.equals(activeLevel);
        if (p == Phase.DONE) {
            return activeIsNew && activeRun != null && e.newRunId.equals(activeRun.runId())
                    ? new Result(Outcome.DONE, "retry already complete; archive may be moved independently")
                    : new Result(Outcome.KEEP, "completed receipt belongs to a different run; no pending retry");
        }
        if (p == Phase.PREPARED) {
            if (!activeIsOld)
                return new Result(Outcome.FAIL_CLOSED, "PREPARED for '" + e.oldLevelName + "' but '" + activeLevel + "' was opened");
            if (activeRun != null && e.runId.equals(activeRun.runId())) {
                if ("RETIRED".equals(activeRun.state())) {
                    advance(serverDir, e, Phase.RETIRED);
                    return new Result(Outcome.REOPENED_OLD, "retire was durable; journal advanced");
                }
                return new Result(Outcome.RETIRE_NEEDED, "completing the confirmed retire");
            }
            return new Result(Outcome.FAIL_CLOSED, "PREPARED journal does not match the open run");
        }
        if (activeIsOld) {
            if (p != Phase.DONE && p != Phase.ARCHIVED && activeRun != null && e.runId.equals(activeRun.runId())
                    && "RETIRED".equals(activeRun.state()))
                return new Result(Outcome.REOPENED_OLD, "retired world reopened (phase " + p
                        + "); set the host world name to '" + e.newLevelName + "' or stop cleanly again");
            return new Result(Outcome.FAIL_CLOSED, "old level name was reopened with an unexpected run or after archiving");
        }
        if (!activeIsNew)
            return new Result(Outcome.FAIL_CLOSED, "unexpected level '" + activeLevel + "' (expected '" + e.newLevelName + "')");
        if (p == Phase.RETIRED)
            return new Result(Outcome.FAIL_CLOSED, "level '" + activeLevel + "' opened before the retry verified it was absent");
        if (!hasOrigin(serverDir, e) || activeRun == null || !e.newRunId.equals(activeRun.runId()))
            return new Result(Outcome.FAIL_CLOSED, "new level does not contain the fresh run ID reserved by this retry");
        if (p == Phase.PROPERTIES_WRITTEN || p == Phase.PROPERTIES_PENDING) {
            Path old = validatedWorldDir(serverDir, e.oldLevelName);
            Path archive = validatedWorldDir(serverDir, e.archiveName);
            if (old != null) {
                if (p == Phase.PROPERTIES_PENDING) advance(serverDir, e, Phase.PROPERTIES_WRITTEN);
                if (!retiredRunIn(old, e, probe))
                    return new Result(Outcome.FAIL_CLOSED, "'" + e.oldLevelName + "' is not run " + e.runId + " RETIRED; left untouched");
                Result r = archiveOld(serverDir, e, old);
                if (r.outcome() != Outcome.NONE) return r;
                crash.accept("AFTER_RETRY_RENAME");
                advance(serverDir, e, Phase.ARCHIVED);
            } else {
                // The old folder is gone; the rename must already have completed.
                if (archive == null || !retiredRunIn(archive, e, probe)
                        || Files.exists(serverDir.resolve(e.oldLevelName), LinkOption.NOFOLLOW_LINKS))
                    return new Result(Outcome.FAIL_CLOSED, "neither '" + e.oldLevelName + "' nor archive '" + e.archiveName + "' holds run " + e.runId);
                advance(serverDir, e, Phase.ARCHIVED);
            }
        }
        // Verify the archive before declaring the new level fresh.
        Path archive = validatedWorldDir(serverDir, e.archiveName);
        if (archive != null && retiredRunIn(archive, e, probe)
                && !Files.exists(serverDir.resolve(e.oldLevelName), LinkOption.NOFOLLOW_LINKS)) {
            if (p != Phase.DONE) advance(serverDir, e, Phase.DONE);
            return new Result(Outcome.DONE, "'" + e.oldLevelName + "' archived as '" + e.archiveName + "'; fresh level '" + e.newLevelName + "'");
        }
        return new Result(Outcome.FAIL_CLOSED, "archive '" + e.archiveName + "' missing or does not hold run " + e.runId);
    }

    private static boolean retiredRunIn(Path worldDir, Entry e, RunProbeReader probe) {
        RunProbe r = probe.read(worldDir);
        return r != null && e.runId.equals(r.runId()) && "RETIRED".equals(r.state());
    }

    /** The safe, real, direct child world folder that may be trusted. */
    @Nullable
    public static Path validatedWorldDir(Path serverDir, String name) {
        if (!isValidName(name, MAX_ARCHIVE)) return null;
        Path dir = serverDir.resolve(name);
        try {
            BasicFileAttributes a = Files.readAttributes(dir, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!a.isDirectory() || a.isSymbolicLink() || a.isOther()) return null;
            Path real = dir.toRealPath();
            if (!real.equals(serverDir.toRealPath().resolve(name))) return null;
            if (!Files.isRegularFile(real.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) return null;
            return real;
        } catch (IOException ex) {
            return null;
        }
    }

    /** Probes whether session.lock can be locked; a missing lock file counts
     * as free. */
    public static boolean lockFree(Path worldDir) {
        Path lock = worldDir.resolve("session.lock");
        if (!Files.exists(lock, LinkOption.NOFOLLOW_LINKS)) return true;
        if (!Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS)) return false;
        try (FileChannel ch = FileChannel.open(lock, StandardOpenOption.WRITE)) {
            FileLock l = ch.tryLock();
            if (l == null) return false;
            l.release();
            return true;
        } catch (OverlappingFileLockException | IOException ex) {
            return false;
        }
    }

    /** Sets level-name to the new level and clears level-seed, adding either
     * line if missing. */
    public static void rewriteProperties(Path properties, String newLevelName) throws IOException {
        List<String> lines = Files.exists(properties, LinkOption.NOFOLLOW_LINKS)
                ? new ArrayList<>(Files.readAllLines(properties, StandardCharsets.UTF_8)) : new ArrayList<>();
        boolean name = false, seed = false;
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            if (l.startsWith("level-name=")) { lines.set(i, "level-name=" + newLevelName); name = true; }
            else if (l.startsWith("level-seed=")) { lines.set(i, "level-seed="); seed = true; }
        }
        if (!name) lines.add("level-name=" + newLevelName);
        if (!seed) lines.add("level-seed=");
        atomicWrite(properties, String.join("\n", lines) + "\n");
    }

}
