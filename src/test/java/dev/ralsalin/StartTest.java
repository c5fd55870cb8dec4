package dev.ralsalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsalin.state.RunStateManager;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ConsoleTestBase {
    @Test
    void freshDirectoryCreatesRunAndConfigsThenRestartKeepsTheRun() throws Exception {
        assertTrue(Files.exists(dir.resolve("world/data/lucky_run/run.dat")));
        assertTrue(Files.exists(dir.resolve("config/ralsalin/materials.json")));
        assertTrue(Files.exists(dir.resolve("config/ralsalin-common.toml")));
        run("join Alice");
        String runId = RunStateManager.get(host.server).state().runId.toString();
        restart();
        assertEquals(runId, RunStateManager.get(host.server).state().runId.toString());
        assertTrue(run("/ralsalin roster list").contains("Alice"));
    }
}
