package dev.elmetro.nexorateams.paper.vault;

import java.util.List;

import dev.elmetro.nexorateams.paper.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The team vault (J21) as players use it. A vault of a level-1 team has 27 slots, so raw slot 54
 * is the first hotbar slot, where "give" puts an item into an empty inventory.
 */
class TeamVaultTest {
    private static TestServer server;

    @BeforeAll
    static void start() {
        // Room for one stored stack of the stand-in's item bytes, not for two.
        server = TestServer.start(List.<String[]>of(new String[] {"config.yml", "vault:\n  maximum-serialized-bytes: 40\n"}));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** The owner creates the team, invites the player and promotes them to admin. */
    private static void teamOfTwo(String owner, String admin, String team, String tag) {
        server.team(owner, team, tag).run("join " + admin, owner + ": /team invite " + admin);
        server.await("[" + admin + "] You were invited");
        server.run(admin + ": /team accept " + team);
        server.await("[" + admin + "] You joined " + team);
        server.run(owner + ": /team promote " + admin);
        server.await("[" + owner + "] Promoted " + admin);
    }

    @Test
    void itemsPutInByOneTeammateAreSeenByTheNextWhileOneHoldsTheLease() {
        teamOfTwo("alice", "bob", "Vaulters", "VLT");
        server.run("give alice DIAMOND 5", "alice: /team vault");
        server.await("[alice gui] title: Team Vault");
        server.run("click alice 54", "click alice 0", "bob: /team vault");
        server.await("[bob] The team vault is currently in use");
        // The closed vault commits and gives its lease back before the next open.
        server.run("close alice").settle();
        server.run("bob: /team vault");
        server.await("[bob gui] title: Team Vault");
        server.await("[bob gui] 0: DIAMOND");
        server.run("close bob");
        server.settle();
    }

    @Test
    void refusesBlacklistedAndOversizedItemsMembersAndPlayersWithoutATeam() {
        teamOfTwo("carol", "dave", "Keepers", "KPR");
        server.run("give carol BEDROCK 1", "give carol GOLD_INGOT 1", "give carol EMERALD 1", "carol: /team vault");
        server.await("[carol gui] title: Team Vault");
        server.run("click carol 54", "click carol 0");
        server.await("[carol] BEDROCK cannot be stored in the team vault.");
        server.run("close carol").settle();
        server.run("carol: /team vault");
        server.await("[carol gui] title: Team Vault");
        server.run("click carol 54 shift_left");
        server.await("[carol] BEDROCK cannot be stored in the team vault.");
        server.run("click carol 55 shift_left", "click carol 56 shift_left");
        server.await("[carol] That would make the team vault too large to save.");
        server.run("close carol").settle();
        server.run("carol: /team vault");
        server.await("[carol gui] 0: GOLD_INGOT");
        List<String> shown = server.settle();
        assertTrue(shown.stream().noneMatch(line -> line.contains("BEDROCK") || line.contains("EMERALD")), shown::toString);
        server.run("close carol", "carol: /team demote dave");
        server.await("[carol]");
        server.settle();
        server.run("dave: /team vault", "join erin", "erin: /team vault");
        server.await("[dave] Your team role cannot open the team vault.");
        server.await("[erin] You are not in a team.");
    }

    @Test
    void unlockVaultFreesALeaseHeldByAnotherTeammate() {
        teamOfTwo("frank", "gina", "Lockers", "LCK");
        server.run("frank: /team vault");
        server.await("[frank gui] title: Team Vault");
        server.run("nta unlockvault Nowhere");
        server.await("[console] Team not found");
        server.run("nta unlockvault Lockers");
        server.await("[console] Vault lease cleared");
        server.run("gina: /team vault");
        server.await("[gina gui] title: Team Vault");
        // The old holder's commit no longer matches the lease.
        server.run("close frank");
        server.await("[frank] Stale vault commit rejected");
        server.run("close gina");
        server.settle();
    }
}
