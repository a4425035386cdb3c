/*
 * Drives the team menus on a shared TestServer. "player: /team ..." opens a screen, "click player
 * slot" presses an inventory slot, and the resulting gui, title or chat line for that player is
 * awaited. Menu titles and labels are small caps, so expected texts are built with
 * SmallCapsFormatter.format. press pairs opening the dashboard with one click. start edits
 * gui-heads.yml so the logs head gets a fallback material, which the last test checks.
 */
package dev.elmetro.nexorateams.paper.menu;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.api.model.RecruitmentMode;
import dev.elmetro.nexorateams.paper.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.elmetro.nexorateams.core.text.SmallCapsFormatter.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The team menu and its buttons, the team profile, the browser, search, rankings, members and roles. */
class TeamMenuTest {
    /**
     * Completes "[player gui] title: <name>" lines, which report the screen that opened.
     */
    private static final String TITLE = " gui] title: ";
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The activity log head has no texture and falls back to a diamond.
        String heads = Files.readString(Path.of("target/classes/gui-heads.yml"))
                .replace("  logs:\n    texture: \"\"", "  logs:\n    texture: \"\"\n    fallback-material: DIAMOND");
        server = TestServer.start(List.<String[]>of(new String[] {"gui-heads.yml", heads}));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void everyMenuButtonAnswersOrOpensItsScreen() {
        // Four owners share the buttons, since a player may run 12 team commands in 10 seconds.
        String[] owners = {"amy", "ben", "cid", "deb"};
        String[] teams = {"Crimson", "Azure", "Golden", "Willow"};
        for (int i = 0; i < owners.length; i++) server.team(owners[i], teams[i], teams[i].substring(0, 3));
        // Each row holds a slot and the text expected after "[owner". Row i goes to owner and team
        // i % 4; for example, row 14 (slot 39) goes to cid, and its "%s" becomes Golden.
        String[][] buttons = {
                {"4", "] %s"}, {"10", TITLE + format("Team Members")}, {"12", TITLE + format("Team Information")},
                {"14", TITLE + format("Team Challenges")}, {"16", TITLE + format("NexoraTeams")},
                {"19", TITLE + format("Team Homes")}, {"21", TITLE + format("Team Warps")},
                {"23", " gui] 1: PLAYER_HEAD | Use /team logs for audited actions"},
                {"25", TITLE + format("Bounty Dashboard")}, {"28", TITLE + format("NexoraTeams")},
                {"30", " title] " + format("Team PvP enabled")}, {"32", TITLE + format("NexoraTeams")},
                {"34", " gui] 0: PLAYER_HEAD | Click to toggle team damage"}, {"37", TITLE + format("Activity Logs")},
                {"39", "] %s"}, {"41", "] /team create <name> • browse"}, {"43", "] NexoraTeams 1.0.0"},
                {"45", TITLE + format("Team Browser")}, {"49", TITLE + format("Team Dashboard")}, {"53", " gui] closed"}};
        for (int i = 0; i < buttons.length; i++) {
            // formatted leaves rows without "%s" unchanged.
            press(owners[i % 4], format("Team Dashboard"), buttons[i][0], buttons[i][1].formatted(teams[i % 4]));
        }
        server.run("join eve");
        // Without a team, eve gets the "Find Your Team" menu, whose slots differ from the
        // dashboard's.
        press("eve", format("Find Your Team"), "20", "] /team create <name>");
        press("eve", format("Find Your Team"), "22", TITLE + format("Team Browser"));
        press("eve", format("Find Your Team"), "24", TITLE + format("NexoraTeams"));
    }

    @Test
    void teamProfileShowsInChatInItsMenuAndAsStats() {
        server.team("fox", "Ember", "EMB").run("join gil");
        // gil is in no team, so the profile is looked up by name; the chat and menu forms both
        // show the tag.
        server.say("gil", "info Ember", "EMB");
        server.run("gil: /team info gui Ember").await("[gil gui] 4: Ember | " + format("Tag:") + " EMB");
        server.say("fox", "stats", "EMB");
        // A missing team gives "Team not found" in chat but "That team does not exist." in the
        // menu form.
        server.say("gil", "info Nowhere", "Team not found");
        server.say("gil", "info", "Team not found");
        server.say("gil", "info gui Nowhere", "That team does not exist.");
    }

    @Test
    void publicTeamsAreBrowsedSearchedAndRanked() throws Exception {
        // Creates a PUBLIC team through the API for an offline owner and blocks for up to ten
        // seconds until it exists.
        NexoraTeamsAPI api = Bukkit.getServicesManager().getRegistration(NexoraTeamsAPI.class).getProvider();
        api.teams().create(Bukkit.getOfflinePlayer("hub").getUniqueId(), "Summit", "SUM", RecruitmentMode.PUBLIC)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        // kit loses the browse and top permissions for the refusals at the end.
        server.team("ike", "Lagoon", "LAG").run("join jay", "join kit", "perm kit nexorateams.browse false",
                "perm kit nexorateams.top false");
        server.run("jay: /team browse").await("[jay gui] 0: Summit | " + format("Tag:") + " SUM");
        // Lagoon, created by server.team, is not public, so the browser leaves it out.
        assertTrue(server.settle().stream().noneMatch(line -> line.contains("Lagoon")), "private teams are not listed");
        server.run("click jay 0").await("[jay] SUM");
        server.run("jay: /team search lag").await("[jay gui] 0: Lagoon");
        // The first ranking slot must start with 1 followed by a non-digit and then Summit.
        server.run("jay: /team top").awaitMatch(Pattern.compile("\\[jay gui] 0: 1\\D.*Summit"));
        server.say("jay", "search", "Usage: /team search <query>");
        server.say("jay", "browse two", "Invalid whole number: two");
        server.say("kit", "search sum", "You do not have permission: nexorateams.browse");
        server.say("kit", "top", "You do not have permission: nexorateams.top");
    }

    @Test
    void membersAndRolesScreensListTheTeam() {
        // lee joins Prism as a member; moe stays teamless to view it from outside.
        server.team("kim", "Prism", "PRI").member("kim", "lee", "Prism").run("join moe");
        server.run("kim: /team members").await("lee | " + format("Role: Member"));
        server.run("moe: /team members Prism").await("[moe gui] 0: kim | " + format("Role: Owner"));
        server.run("kim: /team role").await("[kim gui] 2: " + format("Member") + " | ");
        // Only the three fixed roles exist, so a role argument is refused.
        server.say("kim", "role ADMIN", "Team roles are fixed to OWNER, ADMIN and MEMBER.");
        server.say("moe", "members", "You are not in a team.");
        server.say("moe", "members Nowhere", "That team does not exist.");
    }

    @Test
    void aHeadWithoutATextureShowsItsFallbackMaterial() {
        server.team("nat", "Quarry", "QUA");
        server.run("nat: /team logs").await("[nat" + TITLE + format("Activity Logs"));
        // Reads the first item of the open Activity Logs screen; its head has an empty texture, so
        // DIAMOND is expected.
        assertEquals(Material.DIAMOND, Bukkit.getPlayerExact("nat").getOpenInventory().getTopInventory().getItem(0).getType());
    }

    /**
     * The dashboard title is awaited before the click, so the click lands on the opened screen.
     */
    private static void press(String player, String menu, String slot, String expected) {
        server.run(player + ": /team").await("[" + player + TITLE + menu);
        server.run("click " + player + " " + slot).await("[" + player + expected);
    }
}
