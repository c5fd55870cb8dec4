/*
 * Checks server startup in a fresh directory: the run state and config files are written, and a
 * restart keeps the same run id and roster while the stopped server's state is released. It also
 * checks that an edited common config takes effect after a restart. Finally it checks that
 * LuckyTweaks' used-life count is copied into the run's shadow, both by the periodic poll and by
 * the reconcile at startup.
 */
package dev.ralsalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lwi.luckytweaks.SharedLives;
import com.lwi.luckytweaks.net.SharedLivesNet;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;
import dev.ralsalin.state.RunStateManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class StartTest extends ConsoleTestBase {
    @Test
    void freshDirectoryCreatesRunAndConfigsThenRestartKeepsTheRun() throws Exception {
        assertTrue(Files.exists(dir.resolve("world/data/lucky_run/run.dat")));
        assertTrue(Files.exists(dir.resolve("config/ralsalin/materials.json")));
        assertTrue(Files.exists(dir.resolve("config/ralsalin-common.toml")));
        run("join Alice");
        String runId = RunStateManager.get(host.server).state().runId.toString();
        MinecraftServer old = host.server;
        restart();
        assertNull(RunStateManager.get(old), "state released at stop");
        assertEquals(runId, RunStateManager.get(host.server).state().runId.toString());
        assertTrue(run("/ralsalin roster list").contains("Alice"));
    }

    @Test
    void modLoadRegistersTaskTypesAndReadsTheEditedCommonConfig() throws Exception {
        assertTrue(TaskTypes.TYPES.keySet().containsAll(java.util.List.of("ralsalin:lives_status",
                "ralsalin:life_exchange", "ralsalin:bonus_life", "ralsalin:victory")));
        assertTrue(Files.exists(dir.resolve("config/ralsalin-client.toml")));
        Path common = dir.resolve("config/ralsalin-common.toml");
        // Raises livesPerContributor from 2 to 5 in the file. The restart that follows makes the
        // server read the edited value, which then shows in the status line as " x 5 ".
        Files.writeString(common, Files.readString(common).replace("livesPerContributor = 2", "livesPerContributor = 5"));
        restart();
        assertTrue(run("join Cfg1", "join Cfg2", "/ralsalin status").contains(" x 5 "));
    }

    @Test
    void pollMirrorsLuckyTweaksUsedOncePerSecond() {
        run("join Poll");
        int used = SharedLives.used(host.server) + 1;
        SharedLives.setUsed(host.server, used);
        // Right after setUsed the shadow still holds the old count. It only catches up once a poll
        // has run, which "wait 1" allows.
        assertNotEquals(used, RunStateManager.get(host.server).state().ltShadow.used);
        run("wait 1");
        assertEquals(used, RunStateManager.get(host.server).state().ltShadow.used);
    }

    @Test
    void startupReconcileAdoptsAHigherLuckyTweaksCountAndTestUsedBroadcasts() throws Exception {
        run("join Lt");
        int used = SharedLives.used(host.server) + 1;
        SharedLives.setUsed(host.server, used);
        restart();
        // LuckyTweaks' count was raised before the restart, so both numbers match after startup:
        // the higher count was adopted, not overwritten.
        assertTrue(run("/ralsalin status").contains("LuckyTweaks used: " + used + "   shadow used: " + used));
        run("join Lt", "client Lt", "/ralsalin test used " + (used + 1));
        // "test used" with used + 1 reaches the client Lt, so clientRemaining is max minus (used +
        // 1). For example, with max 5 and used 1 the client shows 3.
        assertEquals(SharedLives.maxLives(host.server) - used - 1, SharedLivesNet.clientRemaining);
        assertEquals(SharedLives.maxLives(host.server), SharedLivesNet.clientMax);
    }
}
