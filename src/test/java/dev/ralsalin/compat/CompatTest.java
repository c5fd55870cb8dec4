/*
 * Checks the compatibility patches. A repair rewrites one known jigsaw connector in a
 * dungeons_arise mechanical nest template, only at its known position, and only once. The hammers
 * listing draws on built-in registries rather than the last world's registry access. The native
 * probe needs a sentinel file naming the world and will not overwrite an earlier result. The probe
 * test stops the class server, starts throwaway hosts in a subdirectory, and restarts the class
 * server in finally.
 */
package dev.ralsalin.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ralsalin.ConsoleTestBase;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.betterx.worlds.together.world.event.WorldBootstrap;
import org.junit.jupiter.api.Test;

class CompatTest extends ConsoleTestBase {
    @Test
    void namedTemplateIsHashedAndAnotherFileLeftUnchanged() {
        // Before any repair check, the named template holds the broken pool at (14, 12, 3).
        assertTrue(run("template " + MechanicalNestRepair.TEMPLATE).contains("[BlockPos{x=14, y=12, z=3} " + MechanicalNestRepair.BROKEN_POOL + "]"));
        // The repair reads the raw file a second time to hash it, for the named id only.
        AtomicInteger opens = new AtomicInteger();
        // Every read of the template goes through this supplier, so the counter counts how often
        // the file is opened.
        StructureTemplateManager manager = new StructureTemplateManager(file -> Optional.of(new Resource(() -> {
            opens.incrementAndGet();
            return Host.class.getClassLoader().getResourceAsStream("data/dungeons_arise/structures/mechanical_nest/mechanical_nest_towers_1.nbt");
        })));
        assertTrue(manager.loadFromResource(new ResourceLocation(MechanicalNestRepair.TEMPLATE)).isPresent());
        // The named template is opened twice, once to load it and once to hash it. Any other id is
        // opened once, taking the count from 2 to 3.
        assertEquals(2, opens.get());
        manager.loadFromResource(new ResourceLocation("dungeons_arise:mechanical_nest/other"));
        assertEquals(3, opens.get());
    }

    @Test
    void repairRewritesOnlyTheKnownConnectorOnce() {
        CompoundTag broken = jigsaw("dungeons_arise:mechanical_nest_deco_1_library");
        CompoundTag otherName = jigsaw("dungeons_arise:mechanical_nest_deco_2_library");
        BlockPos at = new BlockPos(14, 12, 3);
        // repair needs both the position (14, 12, 3) and the deco_1 name. A wrong position,
        // another name and a null tag all return false and change nothing.
        assertFalse(MechanicalNestRepair.repair(new BlockPos(14, 12, 4), broken));
        assertFalse(MechanicalNestRepair.repair(at, otherName));
        assertFalse(MechanicalNestRepair.repair(at, null));
        assertTrue(MechanicalNestRepair.repair(at, broken));
        assertEquals(MechanicalNestRepair.CORRECT_POOL, broken.m_128461_("pool"));
        // A second repair returns false because the pool is no longer the broken one. The other
        // name's pool is still the broken one.
        assertFalse(MechanicalNestRepair.repair(at, broken));
        assertEquals(MechanicalNestRepair.BROKEN_POOL, otherName.m_128461_("pool"));
    }

    private static CompoundTag jigsaw(String name) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", "minecraft:jigsaw");
        tag.m_128359_("pool", MechanicalNestRepair.BROKEN_POOL);
        tag.m_128359_("name", name);
        // Every tag starts with the broken pool, so only the name and position decide whether
        // repair applies.
        tag.m_128359_("target", "dungeons_arise:mechanical_nest_deco_0_library");
        return tag;
    }

    @Test
    void hammersComeFromBuiltInRegistriesNotTheLastWorld() {
        // A registry holding the item test:world_hammer is installed as the last registry access.
        // hammers still prints an empty list, so that item is never consulted.
        Registry<Registry<?>> root = new Registry<>(ResourceKey.registryKey(new ResourceLocation("root")), null);
        root.register(Registries.ITEM.m_135782_(), new Registry<>(Registries.ITEM, null))
                .register(new ResourceLocation("test", "world_hammer"), new Item(new Item.Properties()));
        WorldBootstrap.lastRegistryAccess = RegistryAccess.m_206165_(root);
        assertEquals("Hammers: []", run("hammers").trim());
    }

    @Test
    void probeRefusesWithoutSentinelThenReportsOnceWithIt() throws Exception {
        host.stop();
        Path probe = dir.resolve("probe");
        Files.createDirectories(probe);
        // The property turns the probe on for these starts. finally clears it, so later tests run
        // without it.
        System.setProperty("ralsalin.nativeProbe80", "true");
        try {
            // Without the sentinel file the start throws with "native80 refused".
            assertTrue(refusal(probe, "hud-omega80-a", false).contains("native80 refused"));
            Host accepted = start(probe, "hud-omega80-b", true);
            // 300 ticks give the probe time to run. The stop that follows leaves
            // runtime80-result.json for the checks below.
            accepted.tick(300);
            accepted.stop();
            JsonObject report = JsonParser.parseString(Files.readString(probe.resolve("runtime80-result.json"))).getAsJsonObject();
            assertTrue(report.get("arena_entity_ticking").getAsBoolean() && report.has("status"));
            // A later start, even with its own sentinel, refuses because a result file already
            // exists.
            assertTrue(refusal(probe, "hud-omega80-c", true).contains("refuses to overwrite"));
        } finally {
            System.clearProperty("ralsalin.nativeProbe80");
            // Brings the class server back up in dir, so later tests in the class find a server as
            // usual.
            start();
        }
    }

    private static Host start(Path probe, String world, boolean sentinel) throws Exception {
        Files.writeString(probe.resolve("server.properties"), "level-name=" + world + "\nserver-ip=127.0.0.1\n");
        // The sentinel holds the world name followed by a newline.
        if (sentinel) Files.writeString(probe.resolve(".allow-native-probe80"), world + "\n");
        return Host.start(probe, true);
    }

    private static String refusal(Path probe, String world, boolean sentinel) {
        // The start must throw; its message is returned for the caller to match.
        return assertThrows(RuntimeException.class, () -> start(probe, world, sentinel)).getMessage();
    }
}
