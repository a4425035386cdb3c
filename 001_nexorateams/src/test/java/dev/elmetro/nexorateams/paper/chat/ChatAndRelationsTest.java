/*
 * Tests team chat, ally chat and the relation requests between teams, both by the lines that each
 * player's output receives and through the public API. Chat tests check who gets a message:
 * teammates, op spies and allies, but not players outside the team. They also check that the
 * toggle sends plain chat to the team and back again. Relation tests cover requests, the allies
 * limit enforced when an invited team accepts, and refusals for self, unknown, missing and member
 * requests.
 */
package dev.elmetro.nexorateams.paper.chat;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.paper.TestServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J18 team and ally chat, J19 relations. */
class ChatAndRelationsTest {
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
    void teamChatReachesTeammatesAndSpiesAndTheToggleReroutesChat() {
        server.team("lea", "Talkers", "TLK").team("max", "Strangers", "STR");
        server.run("join lou", "nta addmember Talkers lou").await("[console] Member record updated");
        // settle returns the lines printed while the commands ran, so the recipients can be
        // checked all at once rather than one await at a time.
        List<String> lines = server.run("join spy", "op spy", "lea: /team chat hello team").settle();
        assertTrue(lines.contains("[lou] [ᴛᴇᴀᴍ] lea » hello team"), String.join("\n", lines));
        // spy is an op and not a member, and gets the team message with a spy prefix.
        assertTrue(lines.contains("[spy] [ѕᴘʏ] [ᴛᴇᴀᴍ] lea » hello team"));
        // No line addressed to max, a player in another team, appears.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[max]")));
        // With no message, the command turns on the team chat toggle.
        server.run("lea: /team chat").await("[lea] TEAM chat enabled");
        // While the toggle is on, plain chat from lea is sent to the team as a team message.
        server.run("lea: psst").await("[lou] [ᴛᴇᴀᴍ] lea » psst");
        server.run("lea: /team chat").await("[lea] Team chat toggle disabled");
        // With the toggle off, the message goes to normal chat.
        server.run("lea: hello all").await("[chat] lea: hello all");
    }

    @Test
    void allyChatReachesAlliedTeams() {
        server.team("ned", "Northern", "NOR").team("nia", "Southern", "SOU");
        // The admin command sets the alliance directly, with no request and no accept.
        server.run("nta relationship Northern Southern ally").await("[console] Relationship updated");
        server.run("nia: /team allychat hi allies").await("[ned] [ᴀʟʟʏ] nia » hi allies");
        server.run("perm nia nexorateams.chat.ally false", "nia: /team allychat hi")
                .await("[nia] You do not have permission: nexorateams.chat.ally");
        // nox has no team, so team chat is refused.
        server.run("join nox", "nox: /team chat hi").await("[nox] You are not in a team");
    }

    @Test
    void requestsRelationsAndListsTheActiveOnes() {
        server.team("oda", "Eastern", "EAS").team("oli", "Western", "WES");
        server.run("oda: /team ally Western").await("[oda] ALLY relationship request recorded");
        server.run("oda: /team truce Western").await("[oda] TRUCE relationship request recorded");
        server.run("oda: /team enemy Western").await("[oda] ENEMY relationship request recorded");
        // Of the three requests, oli's relation screen shows the ENEMY one first, in slot 0.
        server.run("oli: /team relation").await("[oli gui] 0: ENEMY |");
    }

    @Test
    void acceptedAlliancesStayWithinTheAlliesLimit() throws Exception {
        server.team("rae", "Harbor", "HAR").team("rex", "Valley", "VAL").team("rio", "Canyon", "CAN");
        // Harbor may hold only one ally.
        server.run("nta setlimit Harbor allies 1").await("[console] Limit override updated");
        server.run("rae: /team ally Valley").await("[rae] ALLY relationship request recorded");
        // Both requests are recorded even though only one alliance is allowed; the limit is
        // checked when a request is accepted.
        server.run("rae: /team ally Canyon").await("[rae] ALLY relationship request recorded");
        NexoraTeamsAPI api = Bukkit.getServicesManager().getRegistration(NexoraTeamsAPI.class).getProvider();
        UUID harbor = api.queries().findTeamByName("Harbor").toCompletableFuture().get(5, TimeUnit.SECONDS).orElseThrow().id();
        // rex accepts for Valley, which uses Harbor's single ally slot.
        api.relations().respond(Bukkit.getOfflinePlayer("rex").getUniqueId(), harbor, true).toCompletableFuture().get(5, TimeUnit.SECONDS);
        // rio's accept fails when the stage is joined; the loop below follows the cause chain to
        // the innermost error and reads its message.
        Throwable refused = assertThrows(ExecutionException.class, () -> api.relations()
                .respond(Bukkit.getOfflinePlayer("rio").getUniqueId(), harbor, true).toCompletableFuture().get(5, TimeUnit.SECONDS));
        while (refused.getCause() != null) refused = refused.getCause();
        assertEquals("Alliance limit reached", refused.getMessage());
    }

    @Test
    void refusesSelfUnknownMissingAndMemberRelationRequests() {
        server.team("pam", "Islanders", "ISL");
        // A team's own name is refused as a relation target.
        server.run("pam: /team ally Islanders").await("[pam] A team cannot relate to itself");
        server.run("pam: /team enemy Nowhere").await("[pam] That team does not exist.");
        server.run("pam: /team truce").await("[pam] Usage: /team truce <team>");
        server.run("join pip", "nta addmember Islanders pip").await("[console] Member record updated");
        // pip holds the default member role, which cannot make relation requests; the role is
        // checked before the target team.
        server.run("pip: /team ally Talkers").await("[pip] Your team role cannot perform this action");
    }
}
