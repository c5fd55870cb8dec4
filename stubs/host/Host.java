// Stand-in host: loads the mod as FML does and runs a dedicated server (plus one local client) on the stand-ins.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lwi.luckytweaks.SharedLives;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.data.TeamManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Host {
    private static boolean modLoaded;

    public final Path dir;
    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final Properties properties = new Properties();
    public final Minecraft minecraft;
    /** The server player the local client plays as, or null while no client is connected. */
    public ServerPlayer clientPlayer;

    private Host(Path dir, boolean dedicated) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        Files.createDirectories(this.dir);
        FMLPaths.setGameDir(this.dir);
        Path props = this.dir.resolve("server.properties");
        if (Files.exists(props)) {
            try (Reader r = Files.newBufferedReader(props)) { properties.load(r); }
        } else {
            Files.writeString(props, "level-name=world\nlevel-seed=\nserver-ip=\n");
            properties.setProperty("level-name", "world");
        }
        minecraft = new Minecraft(this.dir.toFile());
        if (!modLoaded) loadMod();
        for (ModConfig config : ModLoadingContext.get().getConfigs()) config.load(FMLPaths.CONFIGDIR.get());
        server = new MinecraftServer(this.dir.toFile(), properties.getProperty("level-name", "world"), dedicated,
                properties.getProperty("server-ip", ""));
        ServerLifecycleHooks.setCurrentServer(server);
        FTBTeamsAPI.api().setManager(new TeamManager(server));
        ServerQuestFile.INSTANCE = new ServerQuestFile();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Starts the server in the directory, loading the mod first if this JVM has not yet. */
    public static Host start(Path dir, boolean dedicated) throws IOException {
        return new Host(dir, dedicated);
    }

    /** FML's part: construct the @Mod class, register the subscribers, fire registration and common setup. */
    private static void loadMod() throws IOException {
        modLoaded = true;
        Items.bootstrap();
        List<String> mods = new ArrayList<>(), subscribers = new ArrayList<>();
        for (URL url : java.util.Collections.list(Host.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            Path root;
            try { root = Paths.get(url.toURI()).getParent().getParent(); } catch (Exception e) { continue; }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    try (InputStream in = Files.newInputStream(f)) { scan(new ClassReader(in), mods, subscribers); }
                }
            }
        }
        try {
            for (String mod : mods) Class.forName(mod).getConstructor().newInstance();
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            for (String name : subscribers) {
                Class<?> cls = Class.forName(name);
                cls.getAnnotation(Mod.EventBusSubscriber.class).bus().bus().register(cls);
            }
            MinecraftForge.EVENT_BUS.register(SharedLives.class);
            modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
            modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
            modBus.post(new RegisterEvent(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS));
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            modBus.post(setup);
            modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256968_));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    private static void scan(ClassReader reader, List<String> mods, List<String> subscribers) {
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                String name = reader.getClassName().replace('/', '.');
                if (desc.equals("Lnet/minecraftforge/fml/common/Mod;")) mods.add(name);
                if (desc.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) subscribers.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE);
    }

    public ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    /** A player joins over a new connection; the name gives a stable offline UUID as a server does. */
    public ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        server.m_6846_().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player);
        return player;
    }

    /** The local client connects as this (online) player, as in single player or a LAN game. */
    public void attachClient(ServerPlayer player) {
        clientPlayer = player;
        SimpleChannel.localPlayer = () -> clientPlayer;
        minecraft.f_91074_ = new LocalPlayer(new ClientLevel(Level.f_46428_, 0L), player.m_36316_());
        minecraft.connection = new ClientPacketListener();
        minecraft.m_91152_(null);
        clientTick();
    }

    /** One client tick: the client's view of its player follows the server, queued commands reach the server. */
    public void clientTick() {
        if (clientPlayer == null) return;
        LocalPlayer local = minecraft.f_91074_;
        if (clientPlayer.isRemoved()) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            clientPlayer = null;
            minecraft.f_91074_ = null;
            minecraft.connection = null;
            return;
        }
        for (int slot = 0; slot < 41; slot++) local.m_150109_().m_6836_(slot, clientPlayer.m_150109_().m_8020_(slot).m_41777_());
        local.gameMode = clientPlayer.f_8941_.m_9290_();
        local.permissionLevel = server.m_6846_().opLevel(clientPlayer.m_36316_());
        for (ServerPlayer p : server.m_6846_().m_11314_()) minecraft.connection.players.putIfAbsent(p.m_20148_(), new PlayerInfo(p.m_20148_()));
        for (String cmd; (cmd = minecraft.connection.sentCommands.poll()) != null; ) command(cmd, clientPlayer.m_20203_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Runs a command line (without the slash) from the given source; brigadier's errors are sent back to it. */
    public void command(String line, CommandSourceStack source) {
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(e.getMessage()));
        }
    }

    public CommandSourceStack consoleSource() {
        return new CommandSourceStack(c -> System.out.println(c.getString()), server, null, 4, "Server");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks && server.isRunning(); i++) {
            server.tickServer();
            clientTick();
        }
    }

    /** Stops the server: players and saved data are written, then ServerStoppedEvent fires. */
    public void stop() {
        for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) server.m_6846_().remove(p);
        for (ServerLevel level : server.levels()) level.m_8895_().m_78151_();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Runs the action with standard output captured; the captured text is printed too and returned. */
    public static String capture(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }
}
