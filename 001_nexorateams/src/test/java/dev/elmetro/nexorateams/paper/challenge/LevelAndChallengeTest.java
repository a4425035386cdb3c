/*
 * Tests the level, progress and upgrades screens and team challenges by reading the slot text of
 * each GUI. Scripted actions such as fishing, breaking, placing, killing and crafting are recorded
 * for a player's team, and the challenge screens then show how far each counter went. One test
 * follows a completed challenge through its reward to the bank balance and to the team's new level
 * and experience. The rest check refused claims, unknown tiers, and players with no team.
 */
package dev.elmetro.nexorateams.paper.challenge;

import dev.elmetro.nexorateams.paper.TestServer;

import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J22 level, progress and limits screen, J23 challenges. */
class LevelAndChallengeTest {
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
    void theLevelScreenShowsLevelExperienceAndLimits() {
        server.team("hana", "Climbers", "CLB");
        // A new team is shown at level 1 with 0 experience in slot 0.
        server.run("hana: /team level").await("[hana gui] 0: 1 | 0");
        // Slot 1 is matched with a regex, an upper-case name and digits, so the test does not
        // depend on which limit is listed first.
        server.awaitMatch(Pattern.compile("\\[hana gui] 1: PLAYER_HEAD \\| [A-Z_]+\\d+ \\|"));
        // The upgrades command shows the same level and experience in slot 0 as the level screen.
        server.run("hana: /team upgrades").await("[hana gui] 0: 1 | 0");
        server.run("join hugo", "hugo: /team progress").await("[hugo] You are not in a team.");
    }

    @Test
    void aCompletedChallengePaysItsRewardsAndLevelsTheTeamUp() {
        server.team("gab", "Anglers", "ANG");
        // Five fish of three species are caught.
        server.run("fish gab COD", "fish gab SALMON", "fish gab COD", "fish gab TROPICAL_FISH", "fish gab COD");
        // Settling lets the catch events reach the progress before the screen is read.
        server.settle();
        // In the easy tier, slot 15 is the fishing challenge, and it now shows 5/5.
        server.run("gab: /team challenges easy").awaitMatch(Pattern.compile("\\[gab gui] 15: .* 5/5 "));
        server.run("gab: /team challenges").awaitMatch(Pattern.compile("\\[gab gui] 11: .* 1 ᴏꜰ :10"));
        // The reward was paid on completion, so a manual claim is refused as already claimed.
        server.run("gab: /team challenges claim gone-fishing").await("[gab] Challenge reward was already claimed");
        server.run("gab: /team bank").await("[gab gui] 0: PLAYER_HEAD | 50.00");
        // The completed challenge added 50 to the bank and experience that raised the team to
        // level 2 with 30 left over.
        server.run("gab: /team level").await("[gab gui] 0: 2 | 30");
    }

    @Test
    void countsOnlyNaturalBlocksMatureCropsHostileMobsAndFish() {
        server.team("ike", "Workers", "WRK");
        // Breaks beside the player hit one block, so each gets its own tick.
        server.run("break ike STONE", "wait 1", "place ike DIRT", "wait 1", "break ike DIRT", "wait 1",
                "break ike IRON_ORE", "wait 1", "break ike WHEAT 7", "wait 1", "break ike WHEAT 3",
                "kill ike ZOMBIE", "kill ike COW", "craft ike STICK", "fish ike DIRT");
        server.settle();
        // Each awaited slot shows what was counted for that counter; 4/100 in slot 11 comes from
        // the breaks, the place and the break of the placed block above.
        server.run("ike: /team challenges easy").awaitMatch(Pattern.compile("11: .* 4/100 "));
        server.awaitMatch(Pattern.compile("12: .* 1/16 "));
        server.awaitMatch(Pattern.compile("13: .* 1/32 "));
        server.awaitMatch(Pattern.compile("14: .* 1/10 "));
        // Slot 15, the fishing counter filled by fish in the test above, stays at 0/5 after
        // catching DIRT.
        server.awaitMatch(Pattern.compile("15: .* 0/5 "));
        server.awaitMatch(Pattern.compile("16: .* 1/32 "));
    }

    @Test
    void refusesIncompleteUnknownAndMissingClaimsAndUnknownTiers() {
        server.team("jan", "Idlers", "IDL");
        // A known challenge that is not finished cannot be claimed.
        server.run("jan: /team challenges claim handiwork").await("[jan] Challenge is not complete");
        server.run("jan: /team challenges claim nope").await("[jan] Unknown challenge: nope");
        server.run("jan: /team challenges claim").await("[jan] Usage: /team challenges claim <challenge>");
        // A tier name that the command does not know is refused.
        server.run("jan: /team challenges mythic").await("[jan] Unknown challenge tier");
        // The normal tier opens, but the challenge in slot 10 is shown locked.
        server.run("jan: /team challenges normal").awaitMatch(Pattern.compile("10: .*ʟᴏᴄᴋᴇᴅ"));
        server.run("join jed", "jed: /team challenges").await("[jed] You are not in a team.");
    }
}
