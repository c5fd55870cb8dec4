// Stand-in for Minecraft's MinecraftServer: server and world directories (level.dat, session.lock), dedicated flag, tick count, scheduled tasks, players and the three levels.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final File serverDirectory;
    private final Path worldPath;
    private final boolean dedicated;
    private final String localIp;
    private final PlayerDataStorage playerDataStorage;
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<TickTask> tasks = new ArrayList<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;
    private final FileChannel sessionLock;

    /** Opens (creating it if new) the world folder: session.lock held while running, the seed kept in level.dat. */
    public MinecraftServer(File serverDirectory, String levelName, String levelSeed, boolean dedicated, String localIp) throws IOException {
        this.serverDirectory = serverDirectory;
        this.worldPath = serverDirectory.toPath().resolve(levelName);
        this.dedicated = dedicated;
        this.localIp = localIp;
        this.playerDataStorage = new PlayerDataStorage(m_129843_(LevelResource.f_78176_));
        this.playerList = new PlayerList(this, playerDataStorage);
        this.profileCache = new GameProfileCache(serverDirectory.toPath().resolve("usercache.json"));
        Files.createDirectories(worldPath);
        sessionLock = FileChannel.open(worldPath.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        if (sessionLock.tryLock() == null) throw new IOException(worldPath + " is locked by another server");
        Path levelDat = worldPath.resolve("level.dat");
        long seed;
        // The seed sits at Data.seed in this stub's level.dat, unlike Minecraft, which keeps it
        // under Data.WorldGenSettings.
        if (Files.exists(levelDat)) {
            try (InputStream in = Files.newInputStream(levelDat)) { seed = NbtIo.m_128939_(in).m_128469_("Data").m_128454_("seed"); }
        } else {
            seed = levelSeed.isEmpty() ? ThreadLocalRandom.current().nextLong() : parseSeed(levelSeed);
            CompoundTag data = new CompoundTag();
            data.m_128359_("LevelName", levelName);
            data.m_128356_("seed", seed);
            CompoundTag root = new CompoundTag();
            root.m_128365_("Data", data);
            try (OutputStream out = Files.newOutputStream(levelDat)) { NbtIo.m_128947_(root, out); }
        }
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, seed, worldPath.resolve("data")));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, seed, worldPath.resolve("DIM-1").resolve("data")));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, seed, worldPath.resolve("DIM1").resolve("data")));
    }

    private static long parseSeed(String text) {
        try { return Long.parseLong(text); } catch (NumberFormatException e) { return text.hashCode(); }
    }

    /** Releases the world's session.lock, as the stopped server closes its storage. */
    public void closeWorld() {
        try { sessionLock.close(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public File m_6237_() { return serverDirectory; }

    public Path m_129843_(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }

    public boolean m_6982_() { return dedicated; }

    public String m_130009_() { return localIp; }

    public PlayerList m_6846_() { return playerList; }

    public int m_7416_() { return playerList.m_11314_().size(); }

    public GameProfileCache m_129927_() { return profileCache; }

    public ServerAdvancementManager m_129889_() { return advancements; }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Collection<ServerLevel> levels() { return levels.values(); }

    /**
     * Ignores forced and sets each level directly, unlike Minecraft, which checks the difficulty
     * lock, forces hard in hardcore and sends the change to players.
     */
    public void m_129827_(Difficulty difficulty, boolean forced) {
        for (ServerLevel level : levels.values()) level.difficulty = difficulty;
    }

    public int m_129921_() { return tickCount; }

    /** Whether the calling thread is the one the server runs on. */
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** Schedules a task; it runs at the start of the first tick at or after its tick. */
    public void m_6937_(TickTask task) { tasks.add(task); }

    /** One server tick: ServerTickEvent START, due tasks, every level, ServerTickEvent END. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (TickTask task : List.copyOf(tasks)) {
            if (task.getTick() > tickCount) continue;
            tasks.remove(task);
            task.run();
        }
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Asks the server to stop; the host's loop sees isRunning() turn false. */
    public void m_7570_(boolean waitForServer) { running = false; }

    public boolean isRunning() { return running; }
}
