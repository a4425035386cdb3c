/*
 * Drives membership flows through one test server that is started once for the whole class.
 * Players type commands through say and run, await matches an expected output line, and click
 * picks a slot in the player's open menu. Every test uses its own player and team names, so tests
 * do not collide on the shared server in any order. Teams are built with the server's team and
 * member helpers, or through the registered API service when a recruitment mode has to be chosen.
 */
package dev.elmetro.nexorateams.paper.team;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.api.model.RecruitmentMode;
import dev.elmetro.nexorateams.core.text.SmallCapsFormatter;
import dev.elmetro.nexorateams.paper.TestServer;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Invites, public joining, applications, kicks and bans, and role changes, typed and clicked by players. */
class MembershipTest {
    /**
     * Shared by every test. State from earlier tests stays on it, which is why no test reuses a
     * name.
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
    void invitedPlayerAcceptsFromTheInvitesMenu() {
        // bea joins the server before the invite, because inviting a player who has not joined is
        // refused, as the next test shows.
        server.team("abe", "Acorn", "ACO").run("join bea");
        server.say("abe", "invite bea", "Invited bea to your team.");
        server.await("[bea] You were invited to join Acorn.");
        // The invites menu lists Acorn in slot 0, which is the slot clicked next to accept.
        server.run("bea: /team invites").await("[bea gui] 0: Acorn | Expires:");
        server.run("click bea 0").await("[bea] You joined Acorn.");
        // The console inspection confirms that the membership was stored, not just announced.
        server.run("nta inspectplayer bea").await("[console] bea belongs to Acorn");
    }

    @Test
    void inviteRulesDenialsAndAnsweringALaterInviteAgain() {
        // cal owns Cobalt and dot is already a plain member, which gives one player each for the
        // owner, already-in-a-team and outsider cases.
        server.team("cal", "Cobalt", "COB").member("cal", "dot", "Cobalt").run("join eli");
        server.say("cal", "invite", "Usage: /team invite <player>");
        server.say("cal", "invite nobody", "That player has not joined this server");
        server.say("cal", "invite cal", "You cannot invite yourself");
        server.say("cal", "invite dot", "That player already belongs to a team");
        // A plain member is refused by role before anything is checked about the invited player.
        server.say("dot", "invite eli", "Your team role cannot perform this action");
        server.say("eli", "accept", "You have no active invitations");
        // Unlike accept, deny with no team name is a usage error, even though eli has no
        // invitation yet.
        server.say("eli", "deny", "Usage: /team deny <team>");
        server.say("cal", "invite eli", "Invited eli");
        // Denying an unknown team fails first. The valid deny then uses up the invitation, so
        // accepting Cobalt right after finds nothing pending.
        server.say("eli", "deny Nowhere", "That team does not exist.");
        server.say("eli", "deny Cobalt", "Invitation denied");
        server.say("eli", "accept Cobalt", "No pending invitation from that team");
        // Once dot has left, the owner can invite dot again, and a bare accept works while one
        // invitation is pending.
        server.say("dot", "leave", "You left your team.");
        server.say("cal", "invite dot", "Invited dot");
        server.say("dot", "accept", "Invitation accepted");
        // A fresh invite after a denial can still be accepted, so the denial does not block later
        // invites.
        server.say("cal", "invite eli", "Invited eli");
        server.say("eli", "accept Cobalt", "You joined Cobalt.");
    }

    @Test
    void playersJoinPublicTeamsAndApplyToApplicationTeams() throws Exception {
        // Both teams are made through the API so that each can be given its recruitment mode at
        // creation.
        create("fay", "Harvest", RecruitmentMode.PUBLIC);
        create("gus", "Quarry", RecruitmentMode.APPLICATION);
        // gus already owns Quarry from the API call but joins the server here to type commands.
        // fay never joins, because Harvest only needs to exist.
        server.run("join gus", "join hal", "join ida");
        server.say("hal", "join Harvest", "You joined Harvest.");
        // The words after the team name become the application message, which shows up later in
        // the applications menu.
        server.say("ida", "apply Quarry let me in", "Application submitted");
        server.run("gus: /team applications").await("[gus gui] 0: ida | let me in");
        // A plain click on the entry accepts it. The next test uses a right click to reject.
        server.run("click gus 0").await("[gus] Application accepted");
        server.run("nta inspectplayer ida").await("[console] ida belongs to Quarry");
    }

    @Test
    void joiningAndApplyingFollowTheRecruitmentModeAndPermissions() throws Exception {
        create("jon", "Juniper", RecruitmentMode.PUBLIC);
        create("kai", "Kestrel", RecruitmentMode.APPLICATION);
        // lou loses nexorateams.join, so the permission refusal shows on a public team that would
        // otherwise let lou in.
        server.team("mae", "Marble", "MAR").run("join jon", "join kai", "join lou", "join nix",
                "perm lou nexorateams.join false");
        server.say("nix", "join", "Usage: /team join <team>");
        // Marble was made by the team helper and is not open to public joining, unlike Juniper.
        server.say("nix", "join Marble", "That team is not open to public joining");
        server.say("nix", "join Nowhere", "That team does not exist");
        server.say("nix", "apply Juniper", "That team is not accepting applications");
        server.say("lou", "join Juniper", "You do not have permission: nexorateams.join");
        // kai owns Kestrel, so these replies come from having no application and from an unknown
        // action word, not from role.
        server.say("kai", "applications accept nix", "No active application");
        server.say("kai", "applications maybe nix", "Usage: /team applications <accept|deny> <player>");
        server.say("nix", "apply Kestrel", "Application submitted");
        server.run("kai: /team applications").await("[kai gui] 0: nix");
        // A right click rejects. nix is then free to join the public team, and once nix is in a
        // team, applying anywhere is refused.
        server.run("click kai 0 right").await("[kai] Application rejected");
        server.say("nix", "join Juniper", "You joined Juniper.");
        server.say("nix", "apply Kestrel", "You already belong to a team");
    }

    @Test
    void ownerKicksBansAndUnbans() {
        // ned owns Nettle with two members: oli for the kick and pam for the ban.
        server.team("ned", "Nettle", "NET").member("ned", "oli", "Nettle").member("ned", "pam", "Nettle");
        server.say("ned", "kick oli", "Kicked oli");
        server.run("nta inspectplayer oli").await("[console] oli is not in a team");
        server.say("ned", "ban pam griefing", "Banned pam");
        // The ban blocks invites until unban lifts it.
        server.say("ned", "invite pam", "That player is banned from the team");
        server.say("ned", "unban pam", "Team ban removed for pam");
        server.say("ned", "invite pam", "Invited pam");
    }

    @Test
    void kicksAndBansFollowTheRoles() {
        server.team("quy", "Quartz", "QUZ").member("quy", "ray", "Quartz").member("quy", "sam", "Quartz");
        server.say("quy", "kick", "Usage: /team kick <player> [reason]");
        server.say("quy", "kick quy", "You cannot kick yourself");
        server.say("ray", "kick sam", "Your team role cannot perform this action");
        server.say("quy", "promote ray", "Promoted ray");
        // Once ray is admin, the role check passes for kicking, but ray still cannot kick the
        // owner. Banning stays out of reach for an admin.
        server.say("ray", "kick quy", "Your role cannot kick that team member");
        server.say("ray", "ban sam", "Your team role cannot perform this action");
        server.say("ray", "kick sam", "Kicked sam");
        // sam was kicked, not banned, so unban finds no ban.
        server.say("quy", "unban sam", "That player is not banned");
        server.say("quy", "unban", "Usage: /team unban <player>");
    }

    @Test
    void ownerPromotesAndDemotesAMember() {
        server.team("tia", "Tundra", "TUN").member("tia", "uma", "Tundra");
        server.say("tia", "promote uma", "Promoted uma");
        // The members list shows roles in small caps, so the expected text goes through the same
        // formatter.
        server.run("tia: /team members").await("uma | " + SmallCapsFormatter.format("Role: Admin"));
        server.say("tia", "demote uma", "Demoted uma");
        server.run("tia: /team members").await("uma | " + SmallCapsFormatter.format("Role: Member"));
    }

    @Test
    void roleChangesStopAtTheEndsOfTheLadderAndNeedAnOwner() {
        server.team("vic", "Violet", "VIO").member("vic", "wes", "Violet").member("vic", "xia", "Violet");
        server.say("vic", "promote", "Usage: /team promote <player>");
        server.say("vic", "promote vic", "You cannot promote or demote yourself");
        // The ladder seen here is Member, Admin, Owner. Demoting a member hits the bottom, two
        // promotes take wes to Owner, and a third hits the top.
        server.say("vic", "demote wes", "Member is the lowest role");
        server.say("vic", "promote wes", "Promoted wes");
        server.say("wes", "promote xia", "Your team role cannot perform this action");
        server.say("vic", "promote wes", "Promoted wes");
        server.say("vic", "promote wes", "Owner is the highest role");
        // As an owner, wes can promote xia to Admin. A further promote toward Owner is refused,
        // because the owner limit is already reached with vic and wes both owners.
        server.say("wes", "promote xia", "Promoted xia");
        server.say("vic", "promote xia", "Team owner limit reached");
    }

    /** Creates a team through the API with its recruitment mode, as another plug-in would. */
    private static void create(String owner, String name, RecruitmentMode mode) throws Exception {
        // Looks up the plug-in's API through the Bukkit services manager.
        NexoraTeamsAPI api = Bukkit.getServicesManager().getRegistration(NexoraTeamsAPI.class).getProvider();
        // The tag is the first three characters of the name, so Harvest gives Har. The call waits
        // at most 10 seconds and throws if creation fails or times out.
        api.teams().create(Bukkit.getOfflinePlayer(owner).getUniqueId(), name, name.substring(0, 3), mode)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
    }
}
