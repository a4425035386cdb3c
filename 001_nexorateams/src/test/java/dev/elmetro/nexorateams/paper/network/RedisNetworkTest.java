package dev.elmetro.nexorateams.paper.network;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import dev.elmetro.nexorateams.core.network.NetworkMessage;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.Jedis;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.JedisPubSub;
import dev.elmetro.nexorateams.paper.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Network mode REDIS (R9): the plug-in runs as server "test-a" and a plain Redis client on the
 * same channel plays the other server "test-b", reading what the plug-in publishes and
 * publishing in its wire form.
 */
class RedisNetworkTest {
    /**
     * A random suffix keeps concurrent or earlier runs off this channel.
     */
    private static final String CHANNEL = "nexorateams-test-" + UUID.randomUUID();
    /**
     * Not in the wire form; published() skips it so only the plug-in has to drop it.
     */
    private static final String UNREADABLE = "1 unreadable";
    /**
     * Filled by the listener thread and drained by the test thread.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Hears everything on the channel, including what publish() sends as test-b.
     */
    private static final JedisPubSub subscriber = new JedisPubSub() {
        @Override
        public void onMessage(String channel, String message) {
            received.add(message);
        }
    };
    private static Jedis publisher;
    private static TestServer server;

    @BeforeAll
    static void start() throws InterruptedException {
        // A separate connection, because the subscribing one is blocked inside subscribe.
        publisher = new Jedis("127.0.0.1", 6379);
        // subscribe blocks until unsubscribed, so it runs on its own daemon thread, which cannot
        // keep the JVM alive.
        Thread listener = new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.subscribe(subscriber, CHANNEL);
            }
        });
        listener.setDaemon(true);
        listener.start();
        server = TestServer.start(List.of(
                new String[] {"network.yml", "mode: REDIS\nredis:\n  channel: " + CHANNEL + "\n"},
                new String[] {"config.yml", "server-id: test-a\n"}));
        // This client and the plug-in are both listening before anything is published.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (publisher.pubsubNumSub(CHANNEL).get(CHANNEL) < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // Fails start if both subscribers are not present within ten seconds.
        assertEquals(2L, publisher.pubsubNumSub(CHANNEL).get(CHANNEL));
    }

    @AfterAll
    static void stop() {
        server.close();
        // Unsubscribing ends the blocking subscribe, and the listener's try block then closes its
        // connection.
        subscriber.unsubscribe();
        publisher.close();
    }

    @Test
    void teamChatNotificationsAndColourChangesCrossBothWays() throws Exception {
        server.team("alice", "Networkers", "NWK").run("alice: /team chat hello network");
        // The outgoing chat must carry the team id, with recipients set to the same id.
        NetworkMessage sent = published(message -> message.type() == NetworkMessage.Type.TEAM_CHAT
                && "hello network".equals(message.payload().get("message")));
        UUID team = sent.teamId().orElseThrow();
        assertEquals(team.toString(), sent.payload().get("recipients"));
        server.run("alice: /team color red");
        // A colour change publishes TEAM_UPDATED with the colour id and then a notification; these
        // are searched in that order.
        assertEquals("red", published(message -> message.type() == NetworkMessage.Type.TEAM_UPDATED)
                .payload().get("color_id"));
        published(message -> "team-color-changed".equals(message.payload().get("_event")));
        server.settle();

        // A test-b chat for the team reaches alice under the sender name zoe.
        publish(1, UUID.randomUUID(), NetworkMessage.Type.TEAM_CHAT, team, chat(team, "hi from b"));
        server.await("[alice] [ᴛᴇᴀᴍ] zoe » hi from b");
        // Server test-b changes the colour in the shared database; the cached team stays red until its message.
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + server.folder().resolve("nexorateams.db"));
             PreparedStatement update = database.prepareStatement("UPDATE nt_teams SET color_id=?, color=? WHERE id=?")) {
            database.createStatement().execute("PRAGMA busy_timeout=5000");
            update.setString(1, "orange");
            update.setString(2, "#F77F00");
            update.setString(3, team.toString());
            assertEquals(1, update.executeUpdate());
        }
        server.run("papi alice %nexorateams_team_color%");
        // Still red: the plug-in keeps its cached team until a message tells it to reload.
        server.await("[server] papi red");
        // The TEAM_UPDATED from test-b makes the plug-in pick up orange, which the placeholder
        // shows after settling.
        publish(1, UUID.randomUUID(), NetworkMessage.Type.TEAM_UPDATED, team, Map.of("color_id", "orange"));
        publish(1, UUID.randomUUID(), NetworkMessage.Type.NOTIFICATION, team,
                Map.of("_event", "member-joined", "player_name", "zoe"));
        server.await("[alice title] zoe ᴊᴏɪɴᴇᴅ ᴛʜᴇ ᴛᴇᴀᴍ");
        server.settle();
        server.run("papi alice %nexorateams_team_color%");
        server.await("[server] papi orange");
    }

    @Test
    void dropsOtherVersionsRepeatsOwnEchoesAndUnreadableMessages() {
        server.team("bruno", "Relayers", "RLY").run("bruno: /team chat own line");
        // The team id comes from the plug-in's own published chat.
        UUID team = published(message -> "own line".equals(message.payload().get("message"))).teamId().orElseThrow();
        UUID repeated = UUID.randomUUID();
        // A version-2 message and the second copy of one id must both be dropped.
        publish(2, UUID.randomUUID(), NetworkMessage.Type.TEAM_CHAT, team, chat(team, "version two"));
        publish(1, repeated, NetworkMessage.Type.TEAM_CHAT, team, chat(team, "once only"));
        publish(1, repeated, NetworkMessage.Type.TEAM_CHAT, team, chat(team, "once only"));
        publish(1, UUID.randomUUID(), NetworkMessage.Type.TEAM_CHAT, team, chat(team, "last"));
        // In order: the local line, then each delivered one; the own echo would come second.
        Pattern line = Pattern.compile("\\[bruno\\] .*» (own line|version two|once only|last)$");
        assertTrue(server.awaitMatch(line).endsWith("» own line"));
        assertTrue(server.awaitMatch(line).endsWith("» once only"), "own echo and other version dropped");
        assertTrue(server.awaitMatch(line).endsWith("» last"), "repeated id dropped");
        // Sends a raw non-wire string, which the plug-in must log and drop.
        publisher.publish(CHANNEL, UNREADABLE);
        server.await("Dropped an unreadable network message");
    }

    private static Map<String, String> chat(UUID team, String text) {
        return Map.of("sender", "zoe", "recipients", team.toString(), "message", text);
    }

    /** Publishes as server test-b. */
    private static void publish(int version, UUID id, NetworkMessage.Type type, UUID team, Map<String, String> payload) {
        // Builds a version-tagged message from source test-b, stamped now, with the team and an
        // empty final optional, and encodes it as the plug-in would.
        publisher.publish(CHANNEL, PaperNetworkBridge.encode(new NetworkMessage(version, id, "test-b", Instant.now(),
                type, payload, Optional.of(team), Optional.empty())));
    }

    /** The next matching message the plug-in (server test-a) published; anything else is skipped. */
    private static NetworkMessage published(Predicate<NetworkMessage> wanted) {
        // Waits up to ten seconds, polling the queue in 100 ms steps.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        try {
            while (System.nanoTime() < deadline) {
                String text = received.poll(100, TimeUnit.MILLISECONDS);
                if (text == null) continue;
                // The test's own unreadable line is no message.
                if (text.equals(UNREADABLE)) continue;
                NetworkMessage message = PaperNetworkBridge.decode(text);
                // Messages from other sources, and test-a messages that do not match, are
                // discarded. A later call cannot find them, so searches must follow publish order.
                if ("test-a".equals(message.sourceServer()) && wanted.test(message)) return message;
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        // fail throws; the return only satisfies the method's type.
        return fail("The plug-in published no matching message");
    }
}
