/*
 * Drives a shared TestServer with lines such as "player: /team ...", "join", "papi", "lp", "tag"
 * and "wait", then waits for output lines tagged "[name]", "[name title]" or "[name sound]". The
 * server starts once with config.yml and titles.yml overrides and closes after the last test. Each
 * test uses its own player and team names, so state left by other tests does not collide. mode
 * rewrites config.yml in place, so tests that change the TAB mode set PLAYER_LIST_NAME back at
 * their end. tab reads the list name and scoreboard prefix on the main thread, and awaitValue
 * polls it because the value can change after a command's reply.
 */
package dev.elmetro.nexorateams.paper.integration;

import dev.elmetro.nexorateams.paper.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * R4 TAB prefixes, R5 team titles and sounds, R6 placeholders, R7 LuckPerms limits and R8 the CombatLogX tag, with
 * the stand-in plug-ins present, TAB prefixes on, a one-second home countdown and two title events edited.
 */
class IntegrationTest {
    /**
     * Shared by every test in the class; created in start and closed in stop.
     */
    private static TestServer server;

    @BeforeAll
    static void start() {
        // Turns on the TAB prefix in PLAYER_LIST_NAME mode showing TEAM_TAG and sets a one-second
        // home countdown. In titles.yml, warp-created is disabled and home-created gets an unknown
        // sound with a bell fallback, which the titles test relies on.
        server = TestServer.start(List.of(new String[] {"config.yml", "tab-team-prefix:\n  enabled: true\n"
                + "  mode: PLAYER_LIST_NAME\n  value: TEAM_TAG\nteam-home:\n  teleport:\n    countdown-seconds: 1\n"},
                new String[] {"titles.yml", "events:\n  warp-created:\n    enabled: false\n  home-created:\n"
                        + "    sound: NOT_A_SOUND\n    fallback-sounds: [BLOCK_NOTE_BLOCK_BELL]\n"}));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void showsTheTeamTagInEachTabPrefixMode() throws Exception {
        server.team("tara", "Tabbers", "TAB");
        // Values read "listName|prefix": PLAYER_LIST_NAME puts the tag before the list name,
        // SCOREBOARD_PREFIX puts it in the team prefix, and PLACEHOLDER sets neither.
        awaitValue("TAB tara|", () -> tab("tara"));
        mode("SCOREBOARD_PREFIX");
        awaitValue("tara|TAB ", () -> tab("tara"));
        mode("PLACEHOLDER");
        awaitValue("tara|", () -> tab("tara"));
        // In PLACEHOLDER mode the tag comes only from the placeholder, wrapped in markup, hence
        // the ">TAB</" match.
        assertTrue(server.run("papi tara %nexorateams_team_tab_prefix%").await("[server] papi").contains(">TAB</"));
        // Restores the mode so later tests start from the configured one.
        mode("PLAYER_LIST_NAME");
    }

    @Test
    void tabPrefixFollowsMembershipAndTagAndAnUnknownModeSetsNone() throws Exception {
        // The invite reply is awaited before tod accepts, so the invite exists when he does.
        server.team("tess", "Tiles", "TIL").run("join tod", "tess: /team invite tod").await("[tess]");
        server.run("tod: /team accept Tiles").await("[tod]");
        awaitValue("TIL tod|", () -> tab("tod"));
        server.run("tess: /team tag TLS").await("[tess] Team tag updated");
        awaitValue("TLS tod|", () -> tab("tod"));
        server.run("tod: /team leave").await("[tod] You left your team.");
        // After leaving, tod's list name carries no tag.
        awaitValue("tod|", () -> tab("tod"));
        // SIDEWAYS is not a known mode, so no prefix appears in either place.
        mode("SIDEWAYS");
        awaitValue("tess|", () -> tab("tess"));
        mode("PLAYER_LIST_NAME");
    }

    @Test
    void teamNoticesShowATitleAndPlayASoundToEveryMember() {
        server.team("tia", "Titlers", "TTL").run("join tom", "tia: /team invite tom").await("[tia]");
        server.run("tom: /team accept Titlers").await("[tom]");
        // Both members must get a title starting with the joiner's name and the orb-pickup sound.
        List<String> lines = server.settle();
        for (String player : List.of("tia", "tom")) {
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("[" + player + " title] tom ")), player);
            assertTrue(lines.contains("[" + player + " sound] ENTITY_EXPERIENCE_ORB_PICKUP"), player);
        }
    }

    @Test
    void titlesFollowTheirSettingsAndSkipARepeatWithinTheWindow() {
        server.team("uma", "Umbrellas", "UMB").run("uma: /team setwarp w").await("[uma] Warp w saved");
        // warp-created is disabled, so setting a warp shows no title.
        assertTrue(server.settle().stream().noneMatch(line -> line.startsWith("[uma title]")), "disabled event");
        // NOT_A_SOUND is not a valid sound, so the configured fallback bell plays instead.
        server.run("uma: /team sethome a").await("[uma sound] BLOCK_NOTE_BLOCK_BELL");
        server.run("uma: /team delhome a").await("[uma] Home deleted");
        server.run("uma: /team sethome a").await("[uma] Home a saved");
        // Re-creating home a right after deleting it repeats the same event inside the window, so
        // no second title appears.
        assertTrue(server.settle().stream().noneMatch(line -> line.startsWith("[uma title]")), "repeat");
    }

    @Test
    void placeholdersAnswerFromThePlayersTeam() {
        server.team("pia", "Papis", "PAP");
        server.run("papi pia %nexorateams_team_name% %nexorateams_team_tag% %nexorateams_has_team% "
                + "%nexorateams_team_members% %nexorateams_team_bank%").await("[server] papi Papis PAP true 1 0.00");
    }

    @Test
    void placeholdersIgnoreCaseAndAnswerBlankForUnknownKeysAndTeamlessPlayers() {
        server.team("pol", "Polls", "POL");
        // Keys match regardless of case, and an unknown key resolves to nothing between the
        // brackets.
        server.run("papi pol %nexorateams_TEAM_TAG%[%nexorateams_nothing%]").await("[server] papi POL[]");
        // For a player without a team, has_team is false and the team name is empty.
        server.run("join pat", "papi pat %nexorateams_has_team%[%nexorateams_team_name%]").await("[server] papi false[]");
    }

    @Test
    void luckPermsMetaRaisesTheOwnersHomeLimit() {
        server.team("lena", "Lamps", "LMP").run("lena: /team sethome a").await("[lena] Home a saved");
        // The default allows one home, so the second is refused.
        server.run("lena: /team sethome b").await("[lena] Team homes limit reached");
        // The "wait 2" step gives the meta change time to apply before the retry.
        server.run("lp lena meta nexorateams-homes 2", "wait 2", "lena: /team sethome b").await("[lena] Home b saved");
    }

    @Test
    void ownerMetaWinsOverNodesWithinTheHardCapAndAnAdminOverrideWinsOverBoth() {
        server.team("lou", "Lanterns", "LAN").run("join lia", "lou: /team invite lia").await("[lou]");
        server.run("lia: /team accept Lanterns").await("[lia]");
        // Expected path: a node of 4 gives 4, a node of 500 leaves it at 4, owner meta 2 overrides
        // the node, non-numeric meta falls back to 4, a member's meta is ignored, and the admin
        // setlimit of 7 overrides all.
        assertLimit("lp lou node nexorateams.limit.warps.4", "WARPS=4");
        assertLimit("lp lou node nexorateams.limit.warps.500", "WARPS=4");
        assertLimit("lp lou meta nexorateams-warps 2", "WARPS=2");
        assertLimit("lp lou meta nexorateams-warps lots", "WARPS=4");
        assertLimit("lp lia meta nexorateams-warps 9", "WARPS=4");
        assertLimit("nta setlimit Lanterns warps 7", "WARPS=7");
    }

    @Test
    void aCombatTagCancelsTheHomeCountdown() {
        server.team("cora", "Combatants", "CMB").run("cora: /team sethome base").await("[cora sound]");
        server.run("cora: /team home base").await("[cora title]");
        server.run("tag cora").await("[cora] Teleport cancelled.");
        // The wait runs well past the one-second countdown, so a teleport would have shown by
        // then.
        server.run("wait 25");
        assertTrue(server.settle().stream().noneMatch(line -> line.startsWith("[cora teleport]")));
    }

    @Test
    void aTagLeavesOtherPlayersCountdownsAndDoesNothingWithoutOne() {
        server.team("dina", "Duelists", "DUE").run("dina: /team sethome base").await("[dina sound]");
        // Tagging dan, who has no countdown, does not stop dina's teleport.
        server.run("join dan", "dina: /team home base", "tag dan").await("[dina] Teleported to base.");
        // dina's countdown has already finished, so tagging her afterwards produces no dina
        // output.
        server.run("tag dina");
        assertTrue(server.settle().stream().noneMatch(line -> line.startsWith("[dina")));
    }

    /**
     * Applies the command, waits, and asks for the team's limits. The reply line starts with
     * "[console] {" and must contain the expected entry, with the command and line as the message.
     */
    private static void assertLimit(String command, String limit) {
        server.run(command, "wait 2", "nta limits Lanterns");
        String line = server.await("[console] {");
        assertTrue(line.contains(limit), command + ": " + line);
    }

    /**
     * Replaces the first two-space-indented "mode:" line in config.yml, which with start's
     * override is the TAB prefix mode, then reloads and waits for confirmation.
     */
    private static void mode(String mode) throws Exception {
        Path config = server.folder().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^  mode: \\w+$", "  mode: " + mode));
        server.run("nta reload").await("[console] Reloaded");
    }

    /** The player's list name and scoreboard team prefix, read on the main thread. */
    private static String tab(String player) {
        // Scoreboard and player objects are read in a main-thread task, and the result comes back
        // through the future. join throws if no value arrives within five seconds.
        CompletableFuture<String> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("NexoraTeams"), () -> {
            Team team = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(player);
            result.complete(plain(Bukkit.getPlayerExact(player).playerListName()) + "|"
                    + (team == null ? "" : plain(team.prefix())));
        });
        return result.orTimeout(5, TimeUnit.SECONDS).join();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Polls every 50 ms for up to five seconds, then asserts once more so a failure reports the
     * last value seen.
     */
    private static void awaitValue(String expected, Supplier<String> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000L;
        while (!expected.equals(value.get()) && System.currentTimeMillis() < deadline) TimeUnit.MILLISECONDS.sleep(50);
        assertEquals(expected, value.get());
    }
}
