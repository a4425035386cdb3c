/*
 * Runs the plug-in end to end through TestServer. The first test launches without waiting for
 * load, expects a player's /team to get a loading notice until "Loaded successfully" appears, then
 * expects a GUI and a disabling line at shutdown. The second seeds an old messages.yml and checks
 * the data folder after startup, then edits it and expects a reload to pick up the new value.
 */
package dev.elmetro.nexorateams.paper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NexoraTeamsPluginTest {

    @Test
    void answersLoadingUntilReadyThenOpensTheMenuAndStopsCleanly() throws Exception {
        // launch() does not wait for loading, so the first /team can arrive before the plug-in is
        // ready.
        TestServer server = TestServer.launch();
        try {
            server.run("join alice", "alice: /team");
            server.await("[alice] NexoraTeams is still loading");
            server.await("Loaded successfully");
            server.run("alice: /team");
            server.await("[alice gui] title:");
        } finally {
            server.close();
        }
        // settle() after close returns the lines logged after the matched GUI line, which is where
        // the disabling message must appear.
        assertTrue(server.settle().stream().anyMatch(line -> line.contains("Disabling NexoraTeams")));
    }

    @Test
    void copiesMergesAndMigratesConfigurationAndReloadsMessages() throws Exception {
        List<String[]> files = List.<String[]>of(new String[] {"messages.yml", "players-only: old\n"});
        try (TestServer server = TestServer.start(files)) {
            Path folder = server.folder();
            // countYaml also walks subfolders while countBackups looks only at the top level, and
            // their difference must be 44.
            assertEquals(44, countYaml(folder) - countBackups(folder));
            String messages = Files.readString(folder.resolve("messages.yml"));
            assertTrue(messages.contains("config-version: 3"), "stamped");
            assertTrue(messages.contains("loading:"), "missing keys merged");
            assertTrue(messages.contains("players-only: old"), "user values kept");
            assertEquals(1, countBackups(folder));

            Files.writeString(folder.resolve("messages.yml"), messages.replace("players-only: old", "players-only: reloaded"));
            server.run("nta reload");
            server.settle();
            // The console gets the players-only message here, so seeing "reloaded" proves the
            // edited value was applied.
            server.run("/team info");
            server.await("[console] reloaded");
        }
    }

    /**
     * Matches ".yml" anywhere in the name, in any subfolder.
     */
    private static long countYaml(Path folder) throws Exception {
        try (var files = Files.walk(folder)) {
            return files.filter(path -> path.getFileName().toString().contains(".yml")).count();
        }
    }

    private static long countBackups(Path folder) throws Exception {
        try (var files = Files.list(folder)) {
            return files.filter(path -> path.getFileName().toString().contains(".backup-")).count();
        }
    }
}
