/*
 * Registers a listener under the NexoraTeams plug-in, the same way another plug-in would, and
 * checks which team events fire and in what order for each player or admin action. The Recorder
 * adds every event it gets to a shared list, and it cancels any Pre event whose short name is in
 * the shared cancel set. Both are cleared before each test, so each test sees only its own events.
 * names() turns the recorded events into short names, dropping those whose metadata source is
 * "challenge". The tests compare those names with the expected order and check the details of some
 * events.
 */
package dev.elmetro.nexorateams.paper.event;

import dev.elmetro.nexorateams.paper.TestServer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** R11 the team events, as a listener that another plug-in registers sees them; it can cancel the Pre events. */
class TeamEventsTest {
    /**
     * Events may be added from other threads, so a copy-on-write list is used.
     */
    private static final List<NexoraTeamEvent> seen = new CopyOnWriteArrayList<>();
    /**
     * Short names of the Pre events to cancel, such as "PreJoin", matching the names made by
     * names().
     */
    private static final Set<String> cancel = ConcurrentHashMap.newKeySet();
    private static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start();
        // The listener is registered once, after the server has started, because the NexoraTeams
        // plug-in must be loaded first.
        Bukkit.getPluginManager().registerEvents(new Recorder(), Bukkit.getPluginManager().getPlugin("NexoraTeams"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Runs before every test so that events and cancel names from earlier tests do not carry over.
     */
    @BeforeEach
    void forget() {
        seen.clear();
        cancel.clear();
    }

    @Test
    void lifecycleEventsFireOnceForEachAction() {
        // Both invites are sent before the accepts, so each accept finds its invite waiting.
        server.team("eve", "Evergreens", "EVG").run("join ed", "join eli", "eve: /team invite ed", "eve: /team invite eli");
        server.settle();
        server.run("ed: /team accept Evergreens").await("[ed]");
        server.run("eli: /team accept Evergreens").await("[eli]");
        server.run("ed: /team leave").await("[ed] You left your team.");
        server.run("eve: /team kick eli").await("[eve] Kicked eli");
        // Disband goes through a confirm token that the server issues for eve's disband action.
        server.run("eve: /team confirm " + server.token("eve", "disband")).await("[eve] Your team has been disbanded.");
        server.settle();
        // Each action fires its Pre event, if it has one, just before its main event; leave and
        // kick have no Pre event in this list.
        assertEquals(List.of("PreCreate", "Create", "PreJoin", "Join", "PreJoin", "Join", "Leave", "Kick", "PreDisband",
                "Disband"), names());
        NexoraTeamEvent kick = seen.stream().filter(NexoraTeamKickEvent.class::isInstance).findFirst().orElseThrow();
        // The kicked player is held in the metadata as a UUID string, while the acting player is a
        // UUID in actorId.
        assertEquals(Bukkit.getOfflinePlayer("eli").getUniqueId().toString(), kick.metadata().get("player"));
        assertEquals(Bukkit.getOfflinePlayer("eve").getUniqueId(), kick.actorId());
    }

    @Test
    void cancellingAPreEventStopsCreatingJoiningAndDisbanding() {
        cancel.add("PreCreate");
        // With PreCreate cancelled, the command replies that creation was cancelled, and no Create
        // event fires.
        server.run("join fay", "fay: /team create Forests FOR").await("[fay] Team creation was cancelled");
        cancel.clear();
        server.run("fay: /team create Forests FOR").await("[fay] Team Forests created.");
        cancel.addAll(Set.of("PreJoin", "PreDisband"));
        server.run("join fred", "fay: /team invite fred").await("[fred]");
        server.run("fred: /team accept Forests").await("[fred] Joining the team was cancelled");
        // The disband is refused because PreDisband is in the cancel set.
        server.run("fay: /team confirm " + server.token("fay", "disband")).await("[fay] Team disband was cancelled");
        // The team still exists with one member, as both the join and the disband were cancelled.
        assertTrue(server.run("nta inspect Forests").await("[console] Owner=").contains("members=1"));
        // The first PreCreate was cancelled and the second went ahead; the cancelled join and
        // disband have only their Pre events.
        assertEquals(List.of("PreCreate", "PreCreate", "Create", "PreJoin", "PreDisband"), names());
    }

    @Test
    void roleAndOwnerChangesFireEvents() {
        server.team("gus", "Gardens", "GAR").run("join gia", "gus: /team invite gia").await("[gia]");
        server.run("gia: /team accept Gardens").await("[gia]");
        server.run("gus: /team promote gia").await("[gus] Promoted gia");
        // Ownership transfer also needs a confirm token, issued for "transfer gia".
        server.run("gus: /team confirm " + server.token("gus", "transfer gia")).await("[gus] Ownership transferred to gia");
        server.settle();
        assertEquals(List.of("PreCreate", "Create", "PreJoin", "Join", "RoleChange", "OwnerChange"), names());
    }

    @Test
    void homeAndWarpChangesFireEvents() {
        server.team("hal", "Harbours", "HAR").run("hal: /team sethome a").await("[hal] Home a saved");
        server.run("hal: /team delhome a").await("[hal] Home deleted");
        server.run("hal: /team setwarp w").await("[hal] Warp w saved");
        server.run("hal: /team delwarp w").await("[hal] Warp deleted");
        server.settle();
        assertEquals(List.of("PreCreate", "Create", "HomeCreate", "HomeDelete", "WarpCreate", "WarpDelete"), names());
    }

    @Test
    void relationSettingLimitAndLevelChangesFireEvents() {
        server.team("ivo", "Islanders", "ISL").team("ina", "Otters", "OTT");
        server.run("ivo: /team ally Otters").await("[ivo] ALLY relationship request recorded");
        server.run("ivo: /team pvp on").await("[ivo title]");
        server.run("nta setlimit Islanders homes 3").await("[console] Limit override updated");
        server.run("nta setlevel Islanders 4").await("[console] Progression updated");
        server.settle();
        // Two teams are created; then the ally request, the pvp setting, the admin limit and the
        // admin level each fire one event.
        assertEquals(List.of("PreCreate", "Create", "PreCreate", "Create", "RelationChange", "SettingChange", "LimitChange",
                "LevelUp"), names());
    }

    @Test
    void bankTransactionsFireEventsWithTheirTransactionIds() {
        server.team("bea", "Bankers", "BNK").run("eco bea 100", "bea: /team deposit 40").await("[bea]");
        server.run("bea: /team withdraw 15").await("[bea]");
        server.run("nta addbalance Bankers 5").await("[console] Balance updated");
        server.settle();
        assertEquals(List.of("PreCreate", "Create", "BankTransaction", "BankTransaction", "BankTransaction"), names());
        // The two player transactions and the admin credit each carry a different transaction-id.
        assertEquals(3, seen.stream().filter(NexoraTeamBankTransactionEvent.class::isInstance)
                .map(event -> event.metadata().get("transaction-id")).distinct().count());
    }

    /** The events seen, by short name; level rises from challenges (a member joining completes one) are left out. */
    private static List<String> names() {
        // The regex removes both "NexoraTeam" and "Event" from the class name, so
        // NexoraTeamPreJoinEvent becomes "PreJoin".
        return seen.stream().filter(event -> !"challenge".equals(event.metadata().get("source")))
                .map(event -> event.getClass().getSimpleName().replaceAll("NexoraTeam|Event", "")).toList();
    }

    /** Records every team event and cancels the Pre events named in cancel. */
    public static final class Recorder implements Listener {
        /**
         * setCancelled is called on every cancellable event, with true or false, so a Pre event
         * ends up uncancelled by this listener unless its short name is in the cancel set.
         */
        private static void record(NexoraTeamEvent event) {
            seen.add(event);
            if (event instanceof Cancellable cancellable) {
                cancellable.setCancelled(cancel.contains(event.getClass().getSimpleName().replaceAll("NexoraTeam|Event", "")));
            }
        }

        /**
         * One handler per event class, each adding the event to the list through record.
         */
        @EventHandler public void on(NexoraTeamPreCreateEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamCreateEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamPreJoinEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamJoinEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamLeaveEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamKickEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamPreDisbandEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamDisbandEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamRoleChangeEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamOwnerChangeEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamHomeCreateEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamHomeDeleteEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamWarpCreateEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamWarpDeleteEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamRelationChangeEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamSettingChangeEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamLimitChangeEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamLevelUpEvent event) { record(event); }
        @EventHandler public void on(NexoraTeamBankTransactionEvent event) { record(event); }
    }
}
