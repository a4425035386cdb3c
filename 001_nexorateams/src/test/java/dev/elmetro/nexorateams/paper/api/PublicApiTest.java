/*
 * Uses the plug-in's public API the same way another plug-in would, by looking it up in the Bukkit
 * services manager, and addresses team data by player UUID. At startup the test rewrites the
 * bundled challenges.yml so that the first challenge is fed by verified Lifesteal hearts. The
 * helpers turn each returned CompletionStage into a value or a failure message, waiting at most
 * five seconds. Tests read homes, warps and challenge progress, and send heart reports to check
 * that duplicate, zero and unverified reports are refused.
 */
package dev.elmetro.nexorateams.paper.api;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.api.model.ChallengeProgressSource;
import dev.elmetro.nexorateams.api.model.TeamLocationView;
import dev.elmetro.nexorateams.paper.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * R10 the public API as another plug-in gets it from the services manager, addressed by player (issue 11). The first
 * challenge is fed by verified Lifesteal hearts here, as challenges.yml has no such challenge.
 */
class PublicApiTest {
    /**
     * The server and the API provider are shared by all tests; api is set once in start, after the
     * server has started.
     */
    private static TestServer server;
    private static NexoraTeamsAPI api;

    @BeforeAll
    static void start() throws Exception {
        // replaceFirst changes only the first match of each key, so just one challenge gets the
        // Lifesteal integration, source and provider requirement.
        String challenges = Files.readString(Path.of("target/classes/challenges.yml"))
                .replaceFirst("required-integration: NONE", "required-integration: LIFESTEAL")
                .replaceFirst("PLAYTIME_SECONDS", "VERIFIED_LIFESTEAL_HEARTS_GAINED")
                .replaceFirst("NON_AFK_PLAYTIME", "VERIFIED_LIFESTEAL_PROVIDER");
        // The rewritten text is passed to the server as the contents of its challenges.yml.
        server = TestServer.start(List.<String[]>of(new String[] {"challenges.yml", challenges}));
        // The provider is read only after the server has started, because the API is looked up
        // from the services manager.
        api = Bukkit.getServicesManager().getRegistration(NexoraTeamsAPI.class).getProvider();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void findsAndListsThePlayersTeamHomesAndWarps() throws Exception {
        // Both commands run before the await, and the await only waits for the first line
        // addressed to ada.
        server.team("ada", "Admirals", "ADM").run("ada: /team sethome base", "ada: /team setwarp mine").await("[ada]");
        // Settling gives the saved home and warp time to appear before the API reads them.
        server.settle();
        UUID player = id("ada");
        UUID team = join(api.queries().findPlayerTeam(player)).orElseThrow().id();
        assertEquals(List.of("base"), join(api.homes().listHomes(player)).stream().map(TeamLocationView::name).toList());
        assertEquals(List.of("mine"), join(api.warps().listWarps(player)).stream().map(TeamLocationView::name).toList());
        assertEquals(team, join(api.homes().findHome(player, "base")).orElseThrow().teamId());
        assertEquals(team, join(api.warps().findWarp(player, "mine")).orElseThrow().teamId());
        // findHome also takes a team id in place of a player id, and resolves to the same home.
        assertTrue(join(api.homes().findHome(team, "base")).isPresent(), "by team id, as the plug-in asks");
        assertTrue(join(api.homes().findHome(player, "nowhere")).isEmpty());
    }

    @Test
    void answersChallengeProgressForThePlayersTeam() throws Exception {
        server.team("bo", "Builders", "BLD");
        // The player's team gets one progress entry per configured challenge, 50 with this setup.
        assertEquals(50, join(api.challenges().progress(id("bo"))).size());
        // A player with no team gets a failed stage, not an empty list.
        assertEquals("You are not in a team", failure(api.challenges().progress(id("nobody"))));
    }

    @Test
    void verifiedLifestealHeartsMoveTheTeamsChallengeOncePerHealEvent() throws Exception {
        server.team("cy", "Cyclones", "CYC");
        // Reports are accepted only from a provider name registered here.
        api.challenges().registerVerifiedLifestealProvider("Hearts");
        UUID heal = UUID.randomUUID();
        join(api.challenges().reportVerifiedLifestealHearts(id("cy"), heal, 3, "Hearts", "hash"));
        // The second report uses the same heal id, so it is a duplicate and does not add to
        // progress.
        join(api.challenges().reportVerifiedLifestealHearts(id("cy"), heal, 3, "Hearts", "hash"));
        // 3 and not 6, which shows the second report with the same heal id was not counted.
        assertEquals(3, lifesteal("cy"));
    }

    @Test
    void lifestealReportsNeedARegisteredProviderPositiveHeartsAndATeam() throws Exception {
        server.team("di", "Divers", "DIV");
        api.challenges().registerVerifiedLifestealProvider("Drops");
        // A gain of 0 is refused before any provider or team check can pass.
        assertEquals("Heart gain must be positive",
                failure(api.challenges().reportVerifiedLifestealHearts(id("di"), UUID.randomUUID(), 0, "Drops", "hash")));
        assertEquals("You are not in a team",
                failure(api.challenges().reportVerifiedLifestealHearts(id("nobody"), UUID.randomUUID(), 2, "Drops", "hash")));
        api.challenges().unregisterVerifiedLifestealProvider("Drops");
        // Once the provider is unregistered, reports from it are refused; the message shows the
        // name in upper case.
        assertEquals("Unverified Lifesteal provider: DROPS",
                failure(api.challenges().reportVerifiedLifestealHearts(id("di"), UUID.randomUUID(), 2, "Drops", "hash")));
        // All three reports failed, so the Lifesteal challenge still shows no progress.
        assertEquals(0, lifesteal("di"));
    }

    /**
     * Returns the progress of the first challenge whose source is verified Lifesteal hearts; with
     * the rewrite in start, there is exactly one such challenge.
     */
    private static long lifesteal(String player) throws Exception {
        return join(api.challenges().progress(id(player))).stream()
                .filter(value -> value.definition().progressSource() == ChallengeProgressSource.VERIFIED_LIFESTEAL_HEARTS_GAINED)
                .findFirst().orElseThrow().progress();
    }

    /**
     * Looks up the UUID by player name through Bukkit's offline player lookup.
     */
    private static UUID id(String player) {
        return Bukkit.getOfflinePlayer(player).getUniqueId();
    }

    /**
     * Waits up to five seconds; a stage that fails throws ExecutionException, and one that is
     * still running throws TimeoutException.
     */
    private static <T> T join(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    /**
     * The test fails if the stage completes normally; otherwise it follows the cause chain to the
     * innermost error and returns that error's message.
     */
    private static String failure(CompletionStage<?> stage) {
        Throwable error = assertThrows(ExecutionException.class, () -> join(stage));
        while (error.getCause() != null) error = error.getCause();
        return error.getMessage();
    }
}
