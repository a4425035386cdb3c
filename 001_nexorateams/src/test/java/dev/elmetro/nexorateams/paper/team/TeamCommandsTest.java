/*
 * Checks the core team commands against one test server shared by the class. Each test registers
 * its own players and sends commands with say, which waits for a matching reply. Results are read
 * back through command replies, the console inspector, or the API's query service. Actions that
 * need confirmation, such as disband and transfer, go through token, whose returned value is
 * passed to a later confirm.
 */
package dev.elmetro.nexorateams.paper.team;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.paper.TestServer;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Help, about, create, disband, transfer, leave and profile changes, typed by players. */
class TeamCommandsTest {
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
        // say matches part of a reply, so a fragment of the help text is enough to identify it.
        server.say("hana", "help", "/team create <name> • browse • info [team]");
        server.say("hana", "about", "NexoraTeams 1.0.0");
        // An unknown subcommand prints the help page, which is recognised here by a line from the
        // bank section.
        server.say("hana", "frobnicate", "/team bank • deposit <amount|all>");
    }

    @Test
    void createsTeamsWithAGivenOrDerivedTag() {
        server.run("join finn", "join gwen");
        server.say("finn", "create Falcon FAL", "Team Falcon created.");
        server.say("finn", "info", "FAL");
        // With no tag given, one is derived: Harbor gets HARB, as info shows.
        server.say("gwen", "create Harbor", "Team Harbor created.");
        server.say("gwen", "info", "HARB");
    }

    @Test
    void createRefusesBadNamesTakenNamesTeamOwnersAndPlayersWithoutPermission() {
        // ivan owns Granite, so the name, tag and already-in-a-team checks have something to
        // collide with. kurt loses the create permission.
        server.team("ivan", "Granite", "GRA").run("join jade", "join kurt", "perm kurt nexorateams.create false");
        server.say("jade", "create", "Usage: /team create <name> [tag]");
        server.say("jade", "create ab", "The team name must be 3-20 characters");
        server.say("jade", "create Granite", "A team already uses that name");
        // Granito differs from Granite by one letter, and it is refused as too similar rather than
        // as taken.
        server.say("jade", "create Granito", "That name is too similar to Granite");
        server.say("jade", "create Meadow GRA", "A team already uses that tag");
        server.say("ivan", "create Orchard", "You already belong to a team");
        server.say("kurt", "create Pinewood", "You do not have permission: nexorateams.create");
    }

    @Test
    void disbandWaitsForTheConfirmationAndCanBeCancelled() {
        server.team("lena", "Lantern", "LAN").member("lena", "milo", "Lantern");
        // This first token is cancelled before use, so confirming it later must fail.
        String first = server.token("lena", "disband");
        server.say("lena", "cancel", "Pending team action cancelled");
        server.say("lena", "confirm " + first, "Invalid or expired confirmation token");
        server.say("milo", "confirm", "Usage: /team confirm <token>");
        // milo can still obtain a token, and the role refusal only comes at confirmation.
        server.say("milo", "confirm " + server.token("milo", "disband"), "Your team role cannot perform this action");
        server.say("lena", "confirm " + server.token("lena", "disband"), "Your team has been disbanded.");
        server.say("lena", "info", "Team not found");
        // Disbanding also removed milo's membership.
        server.say("milo", "disband", "You are not in a team.");
    }

    @Test
    void transferNeedsAnAdminAndAConfirmation() throws Exception {
        server.team("nora", "Nimbus", "NIM").member("nora", "otto", "Nimbus");
        server.say("nora", "transfer ghost", "That player has not joined this server");
        // The token is issued, but confirming fails while otto is only a member. It works after
        // otto is promoted to admin.
        server.say("nora", "confirm " + server.token("nora", "transfer otto"), "A member must become admin before becoming owner");
        server.say("nora", "promote otto", "Promoted otto");
        server.say("nora", "confirm " + server.token("nora", "transfer otto"), "Ownership transferred to otto");
        // Checks the stored owner through the API, not only the reply.
        assertEquals(Bukkit.getPlayerExact("otto").getUniqueId(), team("Nimbus").ownerId());
    }

    @Test
    void membersLeaveButTheLastOwnerCannot() {
        server.team("pia", "Pebble", "PEB").member("pia", "quin", "Pebble");
        // pia is the only owner, so pia cannot leave, while quin can leave once.
        server.say("pia", "leave", "The final owner cannot leave");
        server.say("quin", "leave", "You left your team.");
        server.say("quin", "leave", "You are not in a team.");
        server.run("nta inspectplayer quin").await("[console] quin is not in a team");
    }

    @Test
    void ownerChangesNameTagDescriptionAndIcon() throws Exception {
        server.team("rosa", "Riverside", "RIV").member("rosa", "sven", "Riverside");
        server.say("rosa", "rename Thunder", "Team name updated");
        server.say("rosa", "tag THU", "Team tag updated");
        server.say("rosa", "description We build castles", "Team description updated");
        server.say("rosa", "icon diamond", "Team icon updated");
        TeamView team = team("Thunder");
        assertEquals("THU", team.tag());
        assertEquals("We build castles", team.description());
        // The icon word is stored as the upper-case material name: diamond gives DIAMOND.
        assertEquals("DIAMOND", team.icon());
        // The team's own name and tag do not stand against a variant of them.
        server.say("rosa", "rename THUNDER", "Team name updated");
        server.say("rosa", "tag T_H_U", "Team tag updated");

        server.say("rosa", "icon NOT_A_BLOCK", "Unknown material");
        server.say("rosa", "rename x", "The team name must be 3-20 characters");
        server.say("rosa", "tag", "Usage: /team tag <value>");
        // sven is a plain member, so profile changes are refused by role.
        server.say("sven", "rename Stormy", "Your team role cannot perform this action");
    }

    private static TeamView team(String name) throws Exception {
        NexoraTeamsAPI api = Bukkit.getServicesManager().getRegistration(NexoraTeamsAPI.class).getProvider();
        // Waits at most 10 seconds, and throws NoSuchElementException when no team has that name.
        return api.queries().findTeamByName(name).toCompletableFuture().get(10, TimeUnit.SECONDS).orElseThrow();
    }
}
