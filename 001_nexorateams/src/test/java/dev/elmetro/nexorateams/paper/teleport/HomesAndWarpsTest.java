/*
 * Exercises team homes and warps through player commands on a test server whose config shortens
 * the home countdown to one second. The warp warm-up is not touched and announces 3 seconds.
 * Players are placed with move before saving or editing, so the teleport line that follows shows
 * the saved coordinates. Each test uses its own players and team on the shared server.
 */
package dev.elmetro.nexorateams.paper.teleport;

import dev.elmetro.nexorateams.paper.TestServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J16 homes and J17 warps, with a one-second home countdown. */
class HomesAndWarpsTest {
    private static TestServer server;

    @BeforeAll
    static void start() {
        // The overlay sets only team-home.teleport.countdown-seconds, which is why the warp test
        // still waits out its own warm-up.
        server = TestServer.start(List.<String[]>of(new String[] {"config.yml",
                "team-home:\n  teleport:\n    countdown-seconds: 1\n"}));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void setsEditsListsAndTeleportsToAHomeAfterTheCountdown() {
        server.team("ann", "Homers", "HOM");
        server.run("ann: /team sethome base").await("[ann] Home base saved");
        // The edit rewrites the home to ann's position at 8 64 8. That is where the later teleport
        // lands, even though ann has moved on to 30 64 30.
        server.run("move ann 8 64 8", "ann: /team edithome base").await("[ann] Home base saved");
        server.run("move ann 30 64 30", "ann: /team homes").await("[ann gui] 0: base |");
        // The countdown shows a title first, and the teleport and its confirmation follow after
        // one second.
        server.run("ann: /team home base").await("[ann title]");
        server.await("[ann teleport] world 8.0 64.0 8.0");
        server.await("[ann] Teleported to base.");
        // Straight after a teleport the home is on cooldown.
        server.run("ann: /team home base").await("[ann] Teleport cooldown:");
        server.run("ann: /team delhome base").await("[ann] Home deleted");
        server.run("ann: /team home base").await("[ann] Home not found");
    }

    @Test
    void setsEditsListsAndUsesAWarpAfterTheWarmup() {
        server.team("cy", "Warpers", "WRP");
        server.run("cy: /team setwarp mine").await("[cy] Warp mine saved");
        server.run("move cy 6 64 6", "cy: /team editwarp mine").await("[cy] Warp mine saved");
        server.run("move cy 30 64 30", "cy: /team warps").await("[cy gui] 0: mine |");
        server.run("cy: /team warp mine").await("[cy] Teleporting in 3 seconds.");
        server.await("[cy teleport] world 6.0 64.0 6.0");
        server.await("[cy] Teleported to mine.");
        server.run("cy: /team delwarp mine").await("[cy] Warp deleted");
        server.run("cy: /team warp mine").await("[cy] Warp not found");
    }

    @Test
    void movingOrTakingDamageCancelsTheHomeCountdown() {
        server.team("ben", "Movers", "MOV");
        // bart joins only so he can hit ben during the second countdown.
        server.run("join bart", "ben: /team sethome base").await("[ben] Home base saved");
        server.run("ben: /team home base").await("[ben title]");
        // A move during the countdown cancels it. A fresh countdown is then cancelled by damage.
        server.run("move ben 3 64 3").await("[ben] Teleport cancelled.");
        server.run("ben: /team home base").await("[ben title]");
        server.run("hit bart ben").await("[ben] Teleport cancelled.");
    }

    @Test
    void refusesMembersLimitsUnknownNamesAndUnsafeDestinations() {
        server.team("dot", "Limiters", "LIM");
        // dan is added as a plain member by console command, so the role refusals below apply to
        // him.
        server.run("join dan", "nta addmember Limiters dan").await("[console] Member record updated");
        server.run("dan: /team sethome x").await("[dan] Your team role cannot perform this action");
        server.run("dan: /team setwarp x").await("[dan] Your team role cannot perform this action");
        server.run("dot: /team sethome a").await("[dot] Home a saved");
        server.run("dot: /team setwarp a").await("[dot] Warp a saved");
        server.run("dan: /team delwarp a").await("[dan] Your team role cannot perform this action");
        // One home and one warp already fill the limits in this setup.
        server.run("dot: /team sethome b").await("[dot] Team homes limit reached");
        server.run("dot: /team setwarp b").await("[dot] Team warps limit reached");
        server.run("dot: /team edithome nope").await("[dot] Location does not exist");
        server.run("dot: /team editwarp nope").await("[dot] Location does not exist");
        server.run("dot: /team sethome").await("[dot] Usage: /team sethome <name>");
        // The 26 letters go past the 24-character limit.
        server.run("dot: /team sethome abcdefghijklmnopqrstuvwxyz").await("[dot] The home name must be 1-24 characters");
        // Editing at 0 100 0 saves a spot that the home command then refuses as unsafe.
        server.run("move dot 0 100 0", "dot: /team edithome a").await("[dot] Home a saved");
        server.run("dot: /team home a").await("[dot] The destination is not safe");
        // dex has joined the server but not any team.
        server.run("join dex", "dex: /team home a").await("[dex] You are not in a team");
    }
}
