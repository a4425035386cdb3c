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
        server.team("abe", "Acorn", "ACO").run("join bea");
        say("abe", "invite bea", "Invited bea to your team.");
        server.await("[bea] You were invited to join Acorn.");
        server.run("bea: /team invites").await("[bea gui] 0: Acorn | Expires:");
        server.run("click bea 0").await("[bea] You joined Acorn.");
        server.run("nta inspectplayer bea").await("[console] bea belongs to Acorn");
    }

    @Test
    void inviteRulesDenialsAndAnsweringALaterInviteAgain() {
        server.team("cal", "Cobalt", "COB").member("cal", "dot", "Cobalt").run("join eli");
        say("cal", "invite", "Usage: /team invite <player>");
        say("cal", "invite nobody", "That player has not joined this server");
        say("cal", "invite cal", "You cannot invite yourself");
        say("cal", "invite dot", "That player already belongs to a team");
        say("dot", "invite eli", "Your team role cannot perform this action");
        say("eli", "accept", "You have no active invitations");
        say("eli", "deny", "Usage: /team deny <team>");
        say("cal", "invite eli", "Invited eli");
        say("eli", "deny Nowhere", "That team does not exist.");
        say("eli", "deny Cobalt", "Invitation denied");
        say("eli", "accept Cobalt", "No pending invitation from that team");
        say("dot", "leave", "You left your team.");
        say("cal", "invite dot", "Invited dot");
        say("dot", "accept", "Invitation accepted");
        say("cal", "invite eli", "Invited eli");
        say("eli", "accept Cobalt", "You joined Cobalt.");
    }

    @Test
    void playersJoinPublicTeamsAndApplyToApplicationTeams() throws Exception {
        create("fay", "Harvest", RecruitmentMode.PUBLIC);
        create("gus", "Quarry", RecruitmentMode.APPLICATION);
        server.run("join gus", "join hal", "join ida");
        say("hal", "join Harvest", "You joined Harvest.");
        say("ida", "apply Quarry let me in", "Application submitted");
        server.run("gus: /team applications").await("[gus gui] 0: ida | let me in");
        server.run("click gus 0").await("[gus] Application accepted");
        server.run("nta inspectplayer ida").await("[console] ida belongs to Quarry");
    }

    @Test
    void joiningAndApplyingFollowTheRecruitmentModeAndPermissions() throws Exception {
        create("jon", "Juniper", RecruitmentMode.PUBLIC);
        create("kai", "Kestrel", RecruitmentMode.APPLICATION);
        server.team("mae", "Marble", "MAR").run("join jon", "join kai", "join lou", "join nix",
                "perm lou nexorateams.join false");
        say("nix", "join", "Usage: /team join <team>");
        say("nix", "join Marble", "That team is not open to public joining");
        say("nix", "join Nowhere", "That team does not exist");
        say("nix", "apply Juniper", "That team is not accepting applications");
        say("lou", "join Juniper", "You do not have permission: nexorateams.join");
        say("kai", "applications accept nix", "No active application");
        say("kai", "applications maybe nix", "Usage: /team applications <accept|deny> <player>");
        say("nix", "apply Kestrel", "Application submitted");
        server.run("kai: /team applications").await("[kai gui] 0: nix");
        server.run("click kai 0 right").await("[kai] Application rejected");
        say("nix", "join Juniper", "You joined Juniper.");
        say("nix", "apply Kestrel", "You already belong to a team");
    }

    @Test
    void ownerKicksBansAndUnbans() {
        server.team("ned", "Nettle", "NET").member("ned", "oli", "Nettle").member("ned", "pam", "Nettle");
        say("ned", "kick oli", "Kicked oli");
        server.run("nta inspectplayer oli").await("[console] oli is not in a team");
        say("ned", "ban pam griefing", "Banned pam");
        say("ned", "invite pam", "That player is banned from the team");
        say("ned", "unban pam", "Team ban removed for pam");
        say("ned", "invite pam", "Invited pam");
    }

    @Test
    void kicksAndBansFollowTheRoles() {
        server.team("quy", "Quartz", "QUZ").member("quy", "ray", "Quartz").member("quy", "sam", "Quartz");
        say("quy", "kick", "Usage: /team kick <player> [reason]");
        say("quy", "kick quy", "You cannot kick yourself");
        say("ray", "kick sam", "Your team role cannot perform this action");
        say("quy", "promote ray", "Promoted ray");
        say("ray", "kick quy", "Your role cannot kick that team member");
        say("ray", "ban sam", "Your team role cannot perform this action");
        say("ray", "kick sam", "Kicked sam");
        say("quy", "unban sam", "That player is not banned");
        say("quy", "unban", "Usage: /team unban <player>");
    }

    @Test
    void ownerPromotesAndDemotesAMember() {
        server.team("tia", "Tundra", "TUN").member("tia", "uma", "Tundra");
        say("tia", "promote uma", "Promoted uma");
        server.run("tia: /team members").await("uma | " + SmallCapsFormatter.format("Role: Admin"));
        say("tia", "demote uma", "Demoted uma");
        server.run("tia: /team members").await("uma | " + SmallCapsFormatter.format("Role: Member"));
    }

    @Test
    void roleChangesStopAtTheEndsOfTheLadderAndNeedAnOwner() {
        server.team("vic", "Violet", "VIO").member("vic", "wes", "Violet").member("vic", "xia", "Violet");
        say("vic", "promote", "Usage: /team promote <player>");
        say("vic", "promote vic", "You cannot promote or demote yourself");
        say("vic", "demote wes", "Member is the lowest role");
        say("vic", "promote wes", "Promoted wes");
        say("wes", "promote xia", "Your team role cannot perform this action");
        say("vic", "promote wes", "Promoted wes");
        say("vic", "promote wes", "Owner is the highest role");
        say("wes", "promote xia", "Promoted xia");
        say("vic", "promote xia", "Team owner limit reached");
    }

    private static void say(String player, String command, String expected) {
        server.run(player + ": /team " + command).await("[" + player + "] " + expected);
    }

    /** Creates a team through the API with its recruitment mode, as another plug-in would. */
    private static void create(String owner, String name, RecruitmentMode mode) throws Exception {
        NexoraTeamsAPI api = Bukkit.getServicesManager().getRegistration(NexoraTeamsAPI.class).getProvider();
        api.teams().create(Bukkit.getOfflinePlayer(owner).getUniqueId(), name, name.substring(0, 3), mode)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
    }
}
