/*
 * Tests team colours, team PvP, the settings menu and activity logs on a shared TestServer where
 * gray costs 25. "hit a b" simulates damage, and its output ends in "(cancelled)" when the damage
 * is blocked. The bank test edits config.yml and restores it in a finally block with a reload, so
 * the other tests keep the original settings.
 */
package dev.elmetro.nexorateams.paper.settings;

import dev.elmetro.nexorateams.paper.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J15 team colour, J25 team PvP, J26 settings and J27 activity logs; gray costs 25 here. */
class TeamSettingsTest {
    private static TestServer server;

    @BeforeAll
    static void start() {
        // Sets gray's price, which the charging test relies on.
        server = TestServer.start(List.<String[]>of(new String[] {"team-colors.yml",
                "team-colors:\n  gray:\n    price: 25\n"}));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void picksATeamColourFromTheMenuOrByCommand() {
        server.team("fay", "Painters", "PNT");
        // Slot 11 of the colour menu is red.
        server.run("fay: /team color").await("[fay gui] 11: ʀᴇᴅ |");
        server.run("click fay 11").await("[fay] Team color changed to Red");
        server.run("papi fay %nexorateams_team_color%").await("[server] papi red");
        // A second change within 30 seconds is refused.
        server.run("fay: /team color blue").await("[fay] Wait 30 seconds before changing team color again");
        // A different team is unaffected by fay's cooldown.
        server.team("fox", "Dyers", "DYE");
        server.run("fox: /team color lime").await("[fox] Team color changed to Lime");
    }

    @Test
    void refusesUnknownColoursMembersAndPlayersWithoutPermission() {
        server.team("gus", "Tinters", "TNT");
        server.run("gus: /team color mauve").await("[gus] That team color does not exist");
        // Asking for the colour the team already has is refused; a new team has purple here.
        server.run("gus: /team color purple").await("[gus] That team color is already selected");
        // The admin adds gil as a plain member, who may not change the colour.
        server.run("join gil", "nta addmember Tinters gil").await("[console] Member record updated");
        server.run("gil: /team color red").await("[gil] Only a team owner can change the team color");
        server.run("perm gus nexorateams.team.color false", "gus: /team color red")
                .await("[gus] You do not have permission: nexorateams.team.color");
        server.run("join gex", "gex: /team color red").await("[gex] You are not in a team.");
    }

    @Test
    void chargesThePriceFromTheEconomyOrTheTeamBank() throws Exception {
        server.team("hal", "Ashen", "ASH").team("hob", "Sooty", "SOO");
        // hob has 10 against a price of 25 and is refused. hal pays 25 of 30, leaving $5.00 to
        // deposit.
        server.run("eco hal 30", "eco hob 10", "hob: /team color gray")
                .await("[hob] Economy withdrawal failed: Insufficient funds");
        server.run("hal: /team color gray").await("[hal] Team color changed to Gray");
        server.run("hal: /team deposit all").await("[hal] Deposited $5.00.");

        Path config = server.folder().resolve("config.yml");
        String original = Files.readString(config);
        // Switches charging from the player's economy to the team bank.
        Files.writeString(config, original.replace("charge-from-team-bank: false", "charge-from-team-bank: true"));
        try {
            server.run("nta reload").await("[console] Reloaded");
            // Sooty's bank is empty at first; after the balance is set to 100, paying 25 leaves
            // 75.00.
            server.run("hob: /team color gray").await("[hob] Insufficient team funds");
            server.run("nta setbalance Sooty 100").await("[console] Balance updated");
            server.run("hob: /team color gray").await("[hob] Team color changed to Gray");
            server.run("hob: /team bank").await("[hob gui] 0: PLAYER_HEAD | 75.00");
        } finally {
            Files.writeString(config, original);
            server.run("nta reload").await("[console] Reloaded");
        }
    }

    @Test
    void teamPvpOnAllowsAndOffBlocksDamageBetweenTeammates() {
        server.team("ivy", "Duelists", "DUE").team("ike", "Outsiders", "OUT");
        server.run("join ida", "nta addmember Duelists ida").await("[console] Member record updated");
        // With team PvP off, a hit between teammates is cancelled.
        server.run("hit ivy ida").await("[server] ivy hit ida (cancelled)");
        server.run("ivy: /team pvp on").await("[ivy title]");
        server.settle();
        // After turning PvP on, hits on a teammate and an outsider both go through.
        server.run("hit ivy ida").awaitMatch(Pattern.compile("ivy hit ida$"));
        server.run("hit ivy ike").awaitMatch(Pattern.compile("ivy hit ike$"));
        // Waits before toggling again, and turning PvP off blocks teammate damage once more.
        server.run("wait 10", "ivy: /team pvp off").await("[ivy title]");
        server.settle();
        server.run("hit ida ivy").await("[server] ida hit ivy (cancelled)");
        // The bypass permission lets ida hit a teammate despite PvP being off.
        server.run("perm ida nexorateams.admin.bypass.teampvp true", "hit ida ivy")
                .awaitMatch(Pattern.compile("ida hit ivy$"));
        // ida is a plain member, and her role cannot toggle team PvP.
        server.run("wait 10", "ida: /team pvp on").await("[ida] Your team role cannot toggle Team PvP");
        server.run("ivy: /team pvp maybe").await("[ivy] Usage: /team pvp [on|off]");
    }

    @Test
    void theSettingsMenuTogglesTeamDamage() {
        server.team("jay", "Sparrers", "SPA");
        server.run("join jo", "nta addmember Sparrers jo").await("[console] Member record updated");
        server.run("jay: /team settings").await("[jay gui] 0: PLAYER_HEAD | Click to toggle team damage");
        // Clicking slot 0 turns team damage on, so jay's hit on jo goes through.
        server.run("click jay 0").await("[jay title]");
        server.settle();
        server.run("hit jay jo").awaitMatch(Pattern.compile("jay hit jo$"));
        // A teamless player who opens settings and clicks is told he has no team.
        server.run("join jim", "jim: /team settings", "click jim 0").await("[jim] You are not in a team.");
    }

    @Test
    void activityLogsListTheTeamsActionsNewestFirst() {
        server.team("kim", "Loggers", "LOG");
        server.run("kim: /team sethome base").await("[kim] Home base saved");
        // Newest first: the home just saved is in slot 0 and the team creation in slot 1.
        server.run("kim: /team logs").await("[kim gui] 0: HOME_CREATED |");
        server.await("[kim gui] 1: TEAM_CREATED |");
        server.run("join kit", "kit: /team logs").await("[kit] You are not in a team.");
    }
}
