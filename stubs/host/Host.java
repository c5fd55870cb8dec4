// Stand-in host: loads the mod as FML does and runs a dedicated server (plus one local client) on the stand-ins.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lwi.luckytweaks.SharedLives;
import com.lwi.luckytweaks.net.SharedLivesNet;
import com.mojang.blaze3d.platform.InputConstants;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.data.TeamManager;

import dev.ralsalin.net.ClientActionPacket;
import dev.ralsalin.net.RalsaLinNet;

import java.awt.image.BufferedImage;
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.PacketDistributor;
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

import javax.imageio.ImageIO;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.betterx.worlds.together.world.event.WorldBootstrap;

public final class Host {
    private static boolean modLoaded;

    public final Path dir;
    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final Properties properties = new Properties();
    public final Minecraft minecraft;
    /** Recipes and global loot modifiers loaded from the data/ resources at server start. */
    public final DataPacks data;
    /** The local client's own commands, registered through RegisterClientCommandsEvent when it connects. */
    public CommandDispatcher<CommandSourceStack> clientDispatcher;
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
        data = new DataPacks();
        server = new MinecraftServer(this.dir.toFile(), properties.getProperty("level-name", "world"),
                properties.getProperty("level-seed", ""), dedicated, properties.getProperty("server-ip", ""));
        ServerLifecycleHooks.setCurrentServer(server);
        FTBTeamsAPI.api().setManager(new TeamManager(server));
        FTBTeamsAPI.api().getManager().load();
        ServerQuestFile.INSTANCE = new ServerQuestFile();
        HostQuests.fill(ServerQuestFile.INSTANCE);
        WorldBootstrap.lastRegistryAccess = server.m_129783_().m_9598_();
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
            MinecraftForge.EVENT_BUS.register(HostQuests.class);
            // RegisterEvent is posted for only these three registries, whereas FML posts it once
            // for every registry, so anything a mod registers into any other registry is not
            // registered by this host.
            modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
            modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
            modBus.post(new RegisterEvent(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS));
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            modBus.post(setup);
            modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256968_));
            SharedLivesNet.registerOverlays(new RegisterGuiOverlaysEvent("luckytweaks", ForgeGui.OVERLAYS));
            modBus.post(new RegisterGuiOverlaysEvent("ralsalin", ForgeGui.OVERLAYS));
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
        clientDispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientDispatcher));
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
        // The client copy of all 41 inventory slots is overwritten from the server player on every
        // client tick, whereas a real client only learns of inventory changes from packets the
        // server sends.
        for (int slot = 0; slot < 41; slot++) local.m_150109_().m_6836_(slot, clientPlayer.m_150109_().m_8020_(slot).m_41777_());
        local.gameMode = clientPlayer.f_8941_.m_9290_();
        local.permissionLevel = server.m_6846_().opLevel(clientPlayer.m_36316_());
        for (ServerPlayer p : server.m_6846_().m_11314_()) minecraft.connection.players.putIfAbsent(p.m_20148_(), new PlayerInfo(p.m_20148_()));
        for (String cmd; (cmd = minecraft.connection.sentCommands.poll()) != null; ) command(cmd, clientPlayer.m_20203_());
        HostQuests.syncClient(clientPlayer);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Gives the player count of an item (namespace optional) into its inventory, as /give does; what does not fit drops. */
    public void give(ServerPlayer player, String item, int count) {
        ResourceLocation id = ResourceLocation.m_135820_(item);
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item " + item);
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), count);
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
        System.out.println("Gave " + count + " " + id + " to " + player.m_36316_().getName());
    }

    private int screenFrames;

    /** Prints the open screen's title, the text it drew and its buttons, and saves the frame as screens/<n>.png. */
    public void screen() {
        BufferedImage frame = minecraft.renderFrame();
        Screen screen = minecraft.f_91080_;
        System.out.println(screen == null ? "No screen open" : "Screen: " + screen.getTitle().getString());
        for (String text : minecraft.screenText) System.out.println("  text: " + text);
        for (Button b : buttons()) System.out.println("  button [" + b.m_6035_().getString() + "] " + (b.f_93623_ ? "active" : "inactive"));
        Path file = dir.resolve("screens").resolve(++screenFrames + ".png");
        try {
            Files.createDirectories(file.getParent());
            ImageIO.write(frame, "png", file.toFile());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        System.out.println("Frame saved as " + dir.relativize(file));
    }

    /** Presses the button with that label (else the first whose label starts with it; an active one first), then a client tick. */
    public void click(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        Button b = button(x -> x.equals(l));
        if (b == null) b = button(x -> x.startsWith(l));
        if (b == null) throw new IllegalArgumentException("No button '" + label + "' on the open screen");
        if (!b.f_93623_) {
            System.out.println("Button [" + b.m_6035_().getString() + "] is inactive");
            return;
        }
        System.out.println("Clicked [" + b.m_6035_().getString() + "]");
        b.m_5691_();
        clientTick();
    }

    private List<Button> buttons() {
        return minecraft.f_91080_ == null ? List.of() : minecraft.f_91080_.m_6702_().stream()
                .filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    private Button button(java.util.function.Predicate<String> label) {
        List<Button> found = buttons().stream().filter(b -> label.test(b.m_6035_().getString().toLowerCase(Locale.ROOT))).toList();
        return found.stream().filter(b -> b.f_93623_).findFirst().orElse(found.isEmpty() ? null : found.get(0));
    }

    /** The server asks the local client to run a client action (ClientActionPacket on the mod's channel). */
    public void clientAction(String action, String arg) {
        if (clientPlayer == null) throw new IllegalStateException("No client attached");
        RalsaLinNet.CHANNEL.send(PacketDistributor.PLAYER.with(() -> clientPlayer), new ClientActionPacket(action, arg));
    }

    /** Runs a command line (without the slash) from the given source; brigadier's errors are sent back to it. */
    public void command(String line, CommandSourceStack source) {
        execute(dispatcher, line, source);
    }

    private static void execute(CommandDispatcher<CommandSourceStack> commands, String line, CommandSourceStack source) {
        try {
            commands.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(e.getMessage()));
        }
    }

    /** Runs a client command line (without the slash) as the local client; replies are printed as its chat. */
    public void clientCommand(String line) {
        if (clientPlayer == null) throw new IllegalStateException("No client attached");
        CommandSourceStack source = new CommandSourceStack(c -> System.out.println(c.getString()), server, clientPlayer,
                server.m_6846_().opLevel(clientPlayer.m_36316_()), clientPlayer.m_36316_().getName());
        execute(clientDispatcher, line, source);
    }

    /** Renders a client frame, prints the HUD text drawn and saves the frame as screenshots/hud.png. */
    public void hud() {
        minecraft.renderFrame();
        minecraft.hudText.forEach(System.out::println);
        Screenshot.m_92295_(dir.toFile(), "hud.png", minecraft.m_91385_(), c -> System.out.println(c.getString()));
    }

    /** Another mod of the pack registers a key mapping with this default key; options.txt then applies saved keys. */
    public void addKeyMapping(String name, String key) {
        Options options = minecraft.f_91066_;
        options.f_92059_ = Arrays.copyOf(options.f_92059_, options.f_92059_.length + 1);
        options.f_92059_[options.f_92059_.length - 1] = new KeyMapping(name, KeyModifier.NONE, InputConstants.m_84851_("key.keyboard." + key));
        options.load();
    }

    public CommandSourceStack consoleSource() {
        return new CommandSourceStack(c -> System.out.println(c.getString()), server, null, 4, "Server");
    }

    public void tick(int ticks) {
        // Each server tick is followed at once by one client tick on the same thread, whereas a
        // real game runs the server and the client on separate threads that tick independently.
        for (int i = 0; i < ticks && server.isRunning(); i++) {
            server.tickServer();
            clientTick();
        }
    }

    /** Runs ticks for that many seconds of real time, 20 a second as a running server does. */
    public void waitSeconds(int seconds) {
        long start = System.nanoTime();
        for (int i = 1; i <= 20 * seconds && server.isRunning(); i++) {
            tick(1);
            java.util.concurrent.locks.LockSupport.parkNanos(start + i * 50_000_000L - System.nanoTime());
        }
    }

    /** Stops the server: players, saved data and FTB Teams' teams are written, then ServerStoppedEvent fires. */
    public void stop() {
        for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) server.m_6846_().remove(p);
        for (ServerLevel level : server.levels()) level.m_8895_().m_78151_();
        try { FTBTeamsAPI.api().getManager().save(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        server.closeWorld();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Loads a structure template from the data packs on the class path (data/<ns>/<path>); lists its jigsaws' pools. */
    public String template(String id) {
        StructureTemplateManager manager = new StructureTemplateManager(file -> java.util.Optional.ofNullable(
                Host.class.getClassLoader().getResource("data/" + file.m_135827_() + "/" + file.m_135815_())).map(url -> new Resource(url::openStream)));
        return manager.loadFromResource(new ResourceLocation(id)).map(t -> "Template " + id + " loaded; jigsaw pools: " + t.m_74603_(BlockPos.f_121853_,
                new StructurePlaceSettings(), Blocks.f_50678_).stream().map(i -> i.f_74675_() + " " + i.f_74677_().m_128461_("pool")).toList()).orElse("No template " + id);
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
