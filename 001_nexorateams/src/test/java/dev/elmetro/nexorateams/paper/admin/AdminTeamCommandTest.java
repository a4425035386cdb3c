/*
 * Covers /nta commands that act on teams, members, homes and relationships, all on one server
 * shared by the whole class. Each test creates its own players and teams under distinct names
 * through TestServer.team, so tests do not collide. Destructive actions reply with a pending line,
 * and token() extracts the code to send back with /nta confirm. Player identities are offline-mode
 * UUIDs, built as nameUUIDFromBytes of "OfflinePlayer:" plus the name.
 */
package dev.elmetro.nexorateams.paper.admin;

import dev.elmetro.nexorateams.paper.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** /nta inspect and its kin, create, archive, restore, rename, retag, members and relationships. */
class AdminTeamCommandTest {
    /**
     * Captures every non-space character between "confirm " and " within", so tokens with
     * punctuation still match.
     */
    private static final Pattern TOKEN = Pattern.compile("confirm (\\S+) within");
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
    void inspectsTeamPlayerLimitsLogsAndHomes() {
        server.team("ivy", "Ivory", "IVY");
        // ivy is given 50 and deposits 20, so the team balance reads $20.00.
        server.run("eco ivy 50", "ivy: /team deposit 20").await("Team balance: $20.00");
        server.run("ivy: /team sethome den").await("[ivy] Home den saved");
        server.run("nta inspect Ivory").await("[console] Ivory [IVY");
        // await returns the whole matched line, so the member count and the bank=20.00 balance are
        // checked on the same line.
        assertTrue(server.await("members=1").contains("bank=20.00"));
        server.await("[console] Limits: {");
        server.run("nta inspectplayer ivy").await("[console] ivy belongs to Ivory (");
        // The limits reply is a braced map, and after one saved home it must contain HOMES=1.
        server.run("nta limits Ivory").awaitMatch(Pattern.compile("\\[console] \\{.*HOMES=1"));
        server.run("nta logs Ivory").await("TEAM TEAM_CREATED {name=Ivory}");
        server.run("nta banklogs Ivory").await("DEPOSIT 20.00 -> 20.00");
        server.run("nta home Ivory den").await("[console] den world=");
        // A home name the team never saved gets a not-found reply.
        server.run("nta home Ivory attic").await("[console] Home not found");
    }

    @Test
    void createsATeamForAPlayer() {
        server.run("join kim", "nta create kim Kilo").await("[console] Created Kilo for kim");
        server.run("kim: /team info").await("[kim] Kilo");
        // A second create for a player who is already in a team is refused.
        server.run("nta create kim Karma").await("[console] You already belong to a team");
    }

    @Test
    void archivesAfterConfirmationRestoresAndArchivesAgain() {
        server.team("lea", "Lemon", "LEM");
        String pending = server.run("nta archive Lemon").await("[console] Destructive action pending.");
        // Once the token is confirmed, the team vanishes for its own owner until it is restored
        // with its one member.
        server.run("nta confirm " + token(pending)).await("[console] Team archived");
        server.run("lea: /team info").await("[lea] Team not found");
        server.run("nta restore Lemon").await("[console] Restored team and 1 members");
        server.run("lea: /team info").await("[lea] Lemon");
        // From the console, --confirm archives immediately without a token. A player using the
        // same flag, as in the next test, still gets a pending token.
        server.run("nta disband Lemon --confirm").await("[console] Team archived");
        server.run("nta restore Lemon").await("[console] Restored team and 1 members");
    }

    @Test
    void archiveNeedsTheRightTokenAndRestoreAFreeIdentity() {
        server.team("max", "Maple", "MPL").run("join mia", "op mia");
        server.run("nta archive Maple").await("[console] Destructive action pending.");
        // A wrong token is rejected.
        server.run("nta confirm WRONG").await("[console] Invalid or expired confirmation token");
        String pending = server.run("mia: /nta archive Maple --confirm").await("[mia] Destructive action pending.");
        server.run("mia: /nta confirm " + token(pending)).await("[mia] Team archived");
        // A new team reuses the name Maple with a different tag, so restoring the archived Maple
        // must report a name conflict.
        server.team("mia", "Maple", "MAP");
        server.run("nta restore Maple").await("[console] Restoration conflicts:");
        server.await("[console] - Identity is now used by team ");
        server.run("nta restore Nowhere").await("[console] Archived team not found");
    }

    @Test
    void renamesAndRetagsATeam() {
        server.team("nia", "Nutmeg", "NUT");
        server.run("nta rename Nutmeg Quince").await("[console] Team name updated");
        server.run("nta retag Quince QNC").await("[console] Team tag updated");
        server.run("nta inspect Quince").await("[console] Quince [QNC");
        // A one-character name fails the length rule. QUINCE is accepted even though it differs
        // from Quince only in letter case.
        server.run("nta rename Quince Q").await("[console] The team name must be ");
        server.run("nta rename Quince QUINCE").await("[console] Team name updated");
    }

    @Test
    void changesMembersRolesAndOwner() {
        server.team("olga", "Oak", "OAK").run("join otto", "join omar");
        server.run("nta addmember Oak otto").await("[console] Member record updated");
        // Ownership moves one step at a time. otto is added as MEMBER, so making him owner
        // directly or setting OWNER is refused until he is ADMIN first.
        server.run("nta setowner Oak otto").await("[console] A member must become admin before becoming owner");
        server.run("nta setrole Oak otto OWNER").await("[console] Role changes must follow MEMBER to ADMIN to OWNER");
        // The only owner cannot be removed. After ownership passes to otto, olga can be removed.
        server.run("nta removemember Oak olga").await("[console] The final owner cannot be removed");
        server.run("nta setrole Oak otto ADMIN").await("[console] Role assigned");
        server.run("nta setowner Oak otto").await("[console] Owner changed");
        server.run("nta removemember Oak olga").await("[console] Member record updated");
        // The owner shown must be otto's offline-mode UUID.
        server.run("nta inspect Oak").await("Owner=" + UUID.nameUUIDFromBytes("OfflinePlayer:otto".getBytes(StandardCharsets.UTF_8)));
        server.run("nta inspectplayer olga").await("[console] olga is not in a team");
        // omar joined the server but was never added, so removing him gets the not-in-a-team
        // reply.
        server.run("nta removemember Oak omar").await("[console] You are not in a team");
    }

    @Test
    void setsARelationshipBetweenTeams() {
        server.team("pia", "Pine", "PIN").team("ray", "Raven", "RVN");
        server.run("nta relationship Pine Raven ally").await("[console] Relationship updated");
        // pia's relation GUI must list ALLY in its first slot.
        server.run("pia: /team relation").await("[pia gui] 0: ALLY");
        server.run("nta relationship Pine Pine enemy").await("[console] A team cannot relate to itself");
    }

    @Test
    void answersMistakesInTeamLookups() {
        // A missing argument gets the usage line. An unknown team and a player who never joined
        // each get their own reply.
        server.run("nta inspect").await("[console] Usage: /nta inspect <team>");
        server.run("nta inspect Nobody").await("[console] Active team not found");
        server.run("nta inspectplayer stranger").await("[console] Player has not joined this server");
    }

    /**
     * Fails with the whole line as the message if no token is found.
     */
    private static String token(String line) {
        Matcher matcher = TOKEN.matcher(line);
        assertTrue(matcher.find(), line);
        return matcher.group(1);
    }
}
