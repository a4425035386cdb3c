/*
 * Covers the server-level /nta commands on one server that starts once for the class and stops
 * after all its tests. The tests therefore share the data folder, the players and the read mark.
 * Each run() moves the mark, so an await sees only output from that point on.
 */
package dev.elmetro.nexorateams.paper.admin;

import dev.elmetro.nexorateams.paper.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /nta help, about, reload, diagnostics, database, network, cache, backup and migrate. */
class AdminServerCommandTest {
    private static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void showsHelpToConsoleAndAboutToOps() {
        server.run("nta help").await("[console] NexoraTeams 1.0.0 administration");
        server.await("[console] /nta season • migrate • backup • cache • database • network");
        // An unknown subcommand falls back to the help header.
        server.run("nta nonsense").await("[console] NexoraTeams 1.0.0 administration");
        server.run("join opal", "op opal", "opal: /nta about");
        // Exactly four lines must reach opal, and settle() waits for all queued output before they
        // are counted.
        assertEquals(4, server.settle().stream().filter(line -> line.startsWith("[opal] ")).count());
    }

    @Test
    void refusesPlayersWithoutAdminPermissions() {
        // A non-op gets the general refusal. Once pearl is op, a node explicitly set to false
        // still produces the specific missing-permission reply, so op status does not override it.
        server.run("join pearl", "pearl: /nta help").await("[pearl] You do not have administrative permission");
        server.run("op pearl", "perm pearl nexorateams.admin.reload false", "pearl: /nta reload")
                .await("[pearl] Missing permission: nexorateams.admin.reload");
        server.run("perm pearl nexorateams.admin.diagnostics false", "pearl: /nta diagnostics")
                .await("[pearl] Missing permission: nexorateams.admin.diagnostics");
    }

    @Test
    void reloadAppliesAChangedMessagesFile() throws Exception {
        Path messages = server.folder().resolve("messages.yml");
        // Changes the shared messages.yml on disk, so later tests in this class see the new
        // wording as well.
        Files.writeString(messages, Files.readString(messages).replace("You are not in a team.", "No team yet."));
        server.run("join ruby", "op ruby", "ruby: /nta reload").await("[ruby] Reloaded ");
        // Besides the reload confirmation, the reply also lists settings that only take effect
        // after a restart.
        server.await("[ruby] Restart required for: ");
        server.run("ruby: /team vault").await("[ruby] No team yet.");
    }

    @Test
    void reportsDiagnosticsDatabaseNetworkAndCache() {
        server.run("nta diagnostics").await("[console] NexoraTeams 1.0.0 diagnostics");
        server.await("[console] Storage: SQLITE • healthy=true");
        server.await("[console] Vault: Enabled");
        server.await("[console] Network mode: STANDALONE");
        server.run("nta database").await("[console] Database SQLITE healthy=true");
        // The schema must report version 1 as current, and an unsupported action like drop gets
        // the usage hint.
        server.run("nta database migrate").await("[console] Schema version 1 is current");
        server.run("nta database drop").await("[console] Use /nta database status|migrate");
        server.run("nta network").await("[console] Network mode: STANDALONE • protocol=1");
        server.run("nta cache clear").await("[console] Runtime caches cleared");
        // Right after clearing, the player cache count must be 0.
        server.run("nta cache").await("[console] Cache stats: players=0 ");
    }

    @Test
    void backsUpSqliteAndChecksTheMigrationSource() throws Exception {
        server.team("bea", "Beacon", "BCN");
        String line = server.run("nta backup").await("[console] SQLite backup created: ");
        // The backup path is everything after the first ": " of the reply. It is opened with
        // SQLite JDBC, and its first nt_teams row must be the team just created.
        Path backup = Path.of(line.substring(line.indexOf(": ") + 2));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + backup);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT name FROM nt_teams")) {
            assertTrue(result.next());
            assertEquals("Beacon", result.getString(1));
        }
        server.run("nta migrate betterteams").await("[console] BetterTeams data was not detected. No files were modified.");
        // An empty BetterTeams folder next to the data folder is enough for detection, and the dry
        // run must then stop without changes.
        Files.createDirectories(server.folder().resolveSibling("BetterTeams"));
        server.run("nta migrate betterteams").await("[console] Dry-run stopped safely");
        server.run("nta migrate elsewhere").await("[console] Unknown migration provider");
    }
}
