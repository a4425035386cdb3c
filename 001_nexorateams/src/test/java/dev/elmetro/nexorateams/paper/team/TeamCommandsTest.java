package dev.elmetro.nexorateams.paper.team;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.paper.TestServer;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Help, about, create, disband, transfer, leave and profile changes, typed by players. */
class TeamCommandsTest {
    private static final Pattern TOKEN = Pattern.compile("confirm (\\w+) within");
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
    void helpAndAboutAnswerAndAnUnknownWordShowsHelp() {
        server.run("join hana");
        say("hana", "help", "/team create <name> • browse • info [team]");
        say("hana", "about", "NexoraTeams 1.0.0");
        say("hana", "frobnicate", "/team bank • deposit <amount|all>");
    }

    @Test
    void createsTeamsWithAGivenOrDerivedTag() {
        server.run("join finn", "join gwen");
        say("finn", "create Falcon FAL", "Team Falcon created.");
        say("finn", "info", "FAL");
        say("gwen", "create Harbor", "Team Harbor created.");
        say("gwen", "info", "HARB");
    }

    @Test
    void createRefusesBadNamesTakenNamesTeamOwnersAndPlayersWithoutPermission() {
        server.team("ivan", "Granite", "GRA").run("join jade", "join kurt", "perm kurt nexorateams.create false");
        say("jade", "create", "Usage: /team create <name> [tag]");
        say("jade", "create ab", "The team name must be 3-20 characters");
        say("jade", "create Granite", "A team already uses that name");
        say("jade", "create Granito", "That name is too similar to Granite");
        say("jade", "create Meadow GRA", "A team already uses that tag");
        say("ivan", "create Orchard", "You already belong to a team");
        say("kurt", "create Pinewood", "You do not have permission: nexorateams.create");
    }

    @Test
    void disbandWaitsForTheConfirmationAndCanBeCancelled() {
        server.team("lena", "Lantern", "LAN").member("lena", "milo", "Lantern");
        String first = token("lena", "disband");
        say("lena", "cancel", "Pending team action cancelled");
        say("lena", "confirm " + first, "Invalid or expired confirmation token");
        say("milo", "confirm", "Usage: /team confirm <token>");
        say("milo", "confirm " + token("milo", "disband"), "Your team role cannot perform this action");
        say("lena", "confirm " + token("lena", "disband"), "Your team has been disbanded.");
        say("lena", "info", "Team not found");
        say("milo", "disband", "You are not in a team.");
    }

    @Test
    void transferNeedsAnAdminAndAConfirmation() throws Exception {
        server.team("nora", "Nimbus", "NIM").member("nora", "otto", "Nimbus");
        say("nora", "transfer ghost", "That player has not joined this server");
        say("nora", "confirm " + token("nora", "transfer otto"), "A member must become admin before becoming owner");
        say("nora", "promote otto", "Promoted otto");
        say("nora", "confirm " + token("nora", "transfer otto"), "Ownership transferred to otto");
        assertEquals(Bukkit.getPlayerExact("otto").getUniqueId(), team("Nimbus").ownerId());
    }

    @Test
    void membersLeaveButTheLastOwnerCannot() {
        server.team("pia", "Pebble", "PEB").member("pia", "quin", "Pebble");
        say("pia", "leave", "The final owner cannot leave");
        say("quin", "leave", "You left your team.");
        say("quin", "leave", "You are not in a team.");
        server.run("nta inspectplayer quin").await("[console] quin is not in a team");
    }

    @Test
    void ownerChangesNameTagDescriptionAndIcon() throws Exception {
        server.team("rosa", "Riverside", "RIV").member("rosa", "sven", "Riverside");
        say("rosa", "rename Thunder", "Team name updated");
        say("rosa", "tag THU", "Team tag updated");
        say("rosa", "description We build castles", "Team description updated");
        say("rosa", "icon diamond", "Team icon updated");
        TeamView team = team("Thunder");
        assertEquals("THU", team.tag());
        assertEquals("We build castles", team.description());
        assertEquals("DIAMOND", team.icon());
        // The team's own name and tag do not stand against a variant of them.
        say("rosa", "rename THUNDER", "Team name updated");
        say("rosa", "tag T_H_U", "Team tag updated");

        say("rosa", "icon NOT_A_BLOCK", "Unknown material");
        say("rosa", "rename x", "The team name must be 3-20 characters");
        say("rosa", "tag", "Usage: /team tag <value>");
        say("sven", "rename Stormy", "Your team role cannot perform this action");
    }

    private static String say(String player, String command, String expected) {
        return server.run(player + ": /team " + command).await("[" + player + "] " + expected);
    }

    private static String token(String player, String command) {
        Matcher matcher = TOKEN.matcher(say(player, command, "Type /team confirm"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private static TeamView team(String name) throws Exception {
        NexoraTeamsAPI api = Bukkit.getServicesManager().getRegistration(NexoraTeamsAPI.class).getProvider();
        return api.queries().findTeamByName(name).toCompletableFuture().get(10, TimeUnit.SECONDS).orElseThrow();
    }
}
