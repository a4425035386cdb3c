/*
 * Drives the /nta admin value commands through one shared test server and checks the console,
 * chat, GUI and placeholder lines each command prints. The commands cover team level and
 * experience, bank balance and logs, limit overrides and cache refreshes, the vault lease, home
 * and warp deletion, and the season lifecycle. Each test creates its own team, so tests that share
 * the server do not touch each other's data. Each awaited line is matched against the server's
 * output.
 */
package dev.elmetro.nexorateams.paper.admin;

import dev.elmetro.nexorateams.paper.TestServer;

import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /nta progression, balance, limits, vault lease, locations and seasons. */
class AdminValueCommandTest {
    /**
     * One server is shared by every test in the class; it is started once before the first test
     * and closed once after the last.
     */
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
    void setsLevelAndExperience() {
        server.team("rosa", "Rose", "ROS");
        // Each progression command gives the same reply, so each await only shows that the command
        // was accepted; the values are checked through the placeholders below.
        server.run("nta setlevel Rose 4").await("[console] Progression updated");
        server.run("nta setxp Rose 100").await("[console] Progression updated");
        server.run("nta addxp Rose 50").await("[console] Progression updated");
        // This first expansion is only left to settle, and nothing is checked on it; the checked
        // expansion follows on the next line.
        server.run("papi rosa %nexorateams_team_level%").settle();
        // Level 4 comes from setlevel; experience is 150 because setxp 100 replaces the value and
        // addxp 50 is added on top of it.
        server.run("papi rosa level %nexorateams_team_level% xp %nexorateams_team_xp%").await("[server] papi level 4 xp 150");
        // A level that is not a whole number is refused with a message that echoes the bad token.
        server.run("nta setlevel Rose four").await("[console] Invalid whole number: four");
    }

    @Test
    void setsAddsAndTakesBalance() {
        server.team("sol", "Sunny", "SUN");
        server.run("nta setbalance Sunny 100").await("[console] Balance updated");
        server.run("nta addbalance Sunny 50").await("[console] Balance updated");
        server.run("nta takebalance Sunny 30").await("[console] Balance updated");
        // The balance is set to 100, then 50 is added and 30 taken: 100 + 50 - 30 = 120.
        server.run("nta inspect Sunny").await("bank=120.00");
        server.run("nta setbalance Sunny 20").await("[console] Balance updated");
        // Setting 20 on a balance of 120 is recorded as an admin removal; the awaited entry shows
        // 100.00 and then 20.00, which is the 100 taken off and the 20 left.
        server.run("nta banklogs Sunny").await("ADMIN_REMOVE 100.00 -> 20.00");
        // Taking 500 when only 20 is held is refused, not clamped to zero.
        server.run("nta takebalance Sunny 500").await("[console] Insufficient team funds");
        server.run("nta addbalance Sunny lots").await("[console] Invalid amount: lots");
    }

    @Test
    void overridesClearsAndRefreshesLimits() {
        server.team("tia", "Tulip", "TUL");
        server.run("nta setlimit Tulip homes 2").await("[console] Limit override updated");
        // The limits reply is checked with a regex, so HOMES=2 can appear anywhere in the braced
        // listing.
        server.run("nta limits Tulip").awaitMatch(Pattern.compile("\\[console] \\{.*HOMES=2"));
        server.run("tia: /team sethome one").await("[tia] Home one saved");
        // Both homes save because the override raised the home limit to 2.
        server.run("tia: /team sethome two").await("[tia] Home two saved");
        server.run("nta clearlimit Tulip homes").await("[console] Limit override updated");
        // Clearing the override brings HOMES back to 1, the value this setup gives when no
        // override is set.
        server.run("nta limits Tulip").awaitMatch(Pattern.compile("\\[console] \\{.*HOMES=1"));
        server.run("nta refreshlimits Tulip").await("[console] Limit cache invalidated");
        // With no team named, the recalculation applies to all online teams instead of
        // invalidating the cache for one team.
        server.run("nta refreshlimits").await("[console] Online team limits will be recalculated");
        // Only the start of the range message is awaited, so the test does not depend on the
        // configured upper bound.
        server.run("nta setlimit Tulip homes 99999").await("[console] Limit must be between 0 and ");
        server.run("nta setlimit Tulip homes x").await("[console] Invalid whole number: x");
    }

    @Test
    void unlocksAVaultHeldByAPlayer() {
        // uli joins the server without a team and is then added to Umber and made ADMIN, so that
        // uli can also open the vault.
        server.team("uma", "Umber", "UMB").run("join uli");
        server.run("nta addmember Umber uli").await("[console] Member record updated");
        server.run("nta setrole Umber uli ADMIN").await("[console] Role assigned");
        server.run("uma: /team vault").await("[uma gui] title: Team Vault");
        // While uma has the vault open, uma holds the lease and a second member is refused.
        server.run("uli: /team vault").await("[uli] The team vault is currently in use");
        // The admin unlock clears the lease even though uma still has the vault screen open.
        server.run("nta unlockvault Umber").await("[console] Vault lease cleared");
        server.run("uli: /team vault").await("[uli gui] title: Team Vault");
        // When uma closes the screen, uma's contents are refused as stale because the lease was
        // taken from uma and given to uli.
        server.run("close uma").await("[uma] Stale vault commit rejected");
        server.run("nta unlockvault Nobody").await("[console] Team not found");
    }

    @Test
    void deletesHomesAndWarps() {
        server.team("vic", "Violet", "VIO");
        server.run("vic: /team sethome base").await("[vic] Home base saved");
        server.run("vic: /team setwarp mine").await("[vic] Warp mine saved");
        server.run("nta deletehome Violet base").await("[console] Location deleted");
        // After the admin deletes it, the home can no longer be found.
        server.run("nta home Violet base").await("[console] Home not found");
        server.run("nta deletewarp Violet mine").await("[console] Location deleted");
        // Deleting the same warp a second time reports it as not found, not as deleted.
        server.run("nta deletewarp Violet mine").await("[console] Location not found");
    }

    @Test
    void startsPausesResumesAndEndsASeason() {
        // A season must be active or paused before it can be paused, resumed or ended.
        server.run("nta season pause").await("[console] No active season");
        // The season name can contain spaces ("Spring Cup").
        server.run("nta season start Spring Cup").await("[console] Season started");
        server.run("nta season pause").await("[console] Season status: PAUSED");
        server.run("nta season resume").await("[console] Season status: ACTIVE");
        server.run("nta season end").await("[console] Season status: ENDED");
        // An ended season no longer counts as active, so ending it again is refused.
        server.run("nta season end").await("[console] No active season");
        server.run("nta season start").await("[console] Usage: /nta season start <name>");
    }
}
