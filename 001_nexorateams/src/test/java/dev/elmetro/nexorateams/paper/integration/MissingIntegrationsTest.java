/*
 * Starts a server without PlaceholderAPI and LuckPerms, with CombatLogX switched off in
 * integrations.yml and a one-second home countdown. The tests check that diagnostics report each
 * integration's state, that the configured home limit still applies, and that a combat tag no
 * longer cancels a countdown.
 */
package dev.elmetro.nexorateams.paper.integration;

import dev.elmetro.nexorateams.paper.TestServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** R6, R7 and R8 without PlaceholderAPI and LuckPerms, and with CombatLogX switched off in integrations.yml. */
class MissingIntegrationsTest {
    private static TestServer server;

    @BeforeAll
    static void start() {
        // The names after the file overrides are the plug-ins left off this server.
        server = TestServer.start(List.<String[]>of(new String[] {"integrations.yml", "combatlogx:\n  enabled: false\n"},
                new String[] {"config.yml", "team-home:\n  teleport:\n    countdown-seconds: 1\n"}),
                "PlaceholderAPI", "LuckPerms");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void reportsTheMissingPluginsAndKeepsTheConfiguredLimits() {
        List<String> lines = server.run("nta diagnostics").settle();
        assertTrue(lines.containsAll(List.of("[console] LuckPerms: Unavailable - configured defaults active",
                "[console] PlaceholderAPI: Unavailable", "[console] CombatLogX: Disabled by configuration")), lines::toString);
        // Without LuckPerms, the configured default of one home is the limit.
        server.team("ivy", "Ivies", "IVY").run("ivy: /team sethome a").await("[ivy] Home a saved");
        server.run("ivy: /team sethome b").await("[ivy] Team homes limit reached");
    }

    @Test
    void aCombatTagDoesNotCancelTheCountdownWhenSwitchedOff() {
        server.team("kim", "Keepers", "KEP").run("kim: /team sethome base").await("[kim sound]");
        // The tag arrives during the countdown, yet the teleport still completes.
        server.run("kim: /team home base", "tag kim").await("[kim] Teleported to base.");
    }
}
