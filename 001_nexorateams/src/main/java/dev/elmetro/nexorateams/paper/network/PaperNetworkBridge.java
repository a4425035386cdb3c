package dev.elmetro.nexorateams.paper.network;

import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.network.IdempotencyWindow;
import dev.elmetro.nexorateams.core.network.NetworkMessage;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.DefaultJedisClientConfig;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.HostAndPort;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.Jedis;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.JedisClientConfig;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.JedisPooled;
import dev.elmetro.nexorateams.libs.redis.clients.jedis.JedisPubSub;
import dev.elmetro.nexorateams.paper.chat.TeamChatManager;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Carries team chat, team notifications and colour changes to the other servers. In STANDALONE
 * mode (the default) nothing crosses: every caller has already delivered locally. In REDIS mode
 * each one is published as a NetworkMessage on a Redis channel, and the messages of the other
 * servers on that channel are delivered here on the main thread.
 */
public final class PaperNetworkBridge implements TeamChatManager.NetworkPublisher {

    public interface TeamNotificationReceiver {
        void receive(UUID teamId, String event, Map<String, String> values);
    }

    /** Payload key of the notification event, removed again before the receiver sees the values. */
    private static final String EVENT = "_event";
    private static final Duration SEEN_TTL = Duration.ofMinutes(5);

    private final JavaPlugin plugin;
    private final RuntimeCache cache;
    private final MessageService messages;
    private final int protocolVersion;
    private final String serverId;
    private final IdempotencyWindow seen = new IdempotencyWindow(SEEN_TTL);
    /** Null in STANDALONE mode. */
    private final RedisLink redis;
    private volatile TeamNotificationReceiver receiver;

    public PaperNetworkBridge(JavaPlugin plugin, NexoraService service, RuntimeCache cache, ConfigManager configs) {
        this.plugin = plugin;
        this.cache = cache;
        this.messages = new MessageService(configs);
        FileConfiguration network = configs.get("network.yml");
        this.protocolVersion = network.getInt("protocol-version", 1);
        // The same identity the service, bounties and vault leases use.
        this.serverId = configs.main().getString("server-id", "survival-1");
        this.redis = "REDIS".equalsIgnoreCase(network.getString("mode", "STANDALONE"))
                ? new RedisLink(network.getString("redis.host", "127.0.0.1"), network.getInt("redis.port", 6379),
                        network.getString("redis.password", ""), network.getString("redis.channel", "nexorateams"))
                : null;
    }

    public void notificationReceiver(TeamNotificationReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void publish(TeamChatManager.Channel channel, Player sender, TeamView senderTeam, Set<UUID> recipientTeams,
                        Component message) {
        if (redis == null) return;
        // Chat is text-only, so the body crosses as plain text and is formatted on arrival.
        redis.send(message(channel == TeamChatManager.Channel.ALLY ? NetworkMessage.Type.ALLY_CHAT : NetworkMessage.Type.TEAM_CHAT,
                senderTeam.id(), sender.getUniqueId(), Map.of(
                        "sender", sender.getName(),
                        "recipients", recipientTeams.stream().map(UUID::toString).collect(Collectors.joining(",")),
                        "message", PlainTextComponentSerializer.plainText().serialize(message))));
    }

    public void publishTeamNotification(UUID teamId, String event, Map<String, String> values) {
        if (redis == null) return;
        Map<String, String> payload = new HashMap<>(values);
        payload.put(EVENT, event);
        redis.send(message(NetworkMessage.Type.NOTIFICATION, teamId, null, payload));
    }

    public void publishTeamColorChanged(UUID teamId, String colorId, UUID actorId) {
        if (redis == null) return;
        redis.send(message(NetworkMessage.Type.TEAM_UPDATED, teamId, actorId, Map.of("color_id", colorId)));
    }

    /** Stops the subscription and the publisher and waits for both; nothing is scheduled. */
    public void close() {
        if (redis != null) redis.close();
    }

    private NetworkMessage message(NetworkMessage.Type type, UUID teamId, UUID playerId, Map<String, String> payload) {
        return new NetworkMessage(protocolVersion, UUID.randomUUID(), serverId, Instant.now(), type, payload,
                Optional.ofNullable(teamId), Optional.ofNullable(playerId));
    }

    /** Runs on the subscriber thread. */
    private void received(String text) {
        // The version is read before anything else, since another version may use another layout.
        int space = text.indexOf(' ');
        if (space < 0 || !text.substring(0, space).equals(Integer.toString(protocolVersion))) return;
        NetworkMessage message;
        try {
            message = decode(text);
        } catch (RuntimeException error) {
            plugin.getLogger().warning("Dropped an unreadable network message: " + error);
            return;
        }
        // Chat has no other echo guard, so this server's own messages are dropped here.
        if (serverId.equals(message.sourceServer()) || !seen.first(message.messageId())) return;
        if (!plugin.isEnabled()) return;
        Bukkit.getScheduler().runTask(plugin, () -> deliver(message));
    }

    private void deliver(NetworkMessage message) {
        switch (message.type()) {
            case TEAM_CHAT, ALLY_CHAT -> deliverChat(message);
            case NOTIFICATION -> {
                TeamNotificationReceiver current = receiver;
                if (current == null || message.teamId().isEmpty()) return;
                Map<String, String> values = new HashMap<>(message.payload());
                String event = values.remove(EVENT);
                if (event != null) current.receive(message.teamId().get(), event, Map.copyOf(values));
            }
            case TEAM_UPDATED -> message.teamId().ifPresent(teamId -> {
                // The same refresh the local colour change does; TAB prefixes follow through the
                // cache's change listeners.
                cache.invalidateTeam(teamId);
                Bukkit.getOnlinePlayers().forEach(online -> cache.refreshPlayer(online.getUniqueId()));
            });
            default -> { }
        }
    }

    private void deliverChat(NetworkMessage message) {
        Map<String, String> payload = message.payload();
        Set<UUID> recipientTeams = new HashSet<>();
        for (String id : payload.getOrDefault("recipients", "").split(",")) {
            if (!id.isEmpty()) recipientTeams.add(UUID.fromString(id));
        }
        TeamChatManager.show(messages, cache, message.type() == NetworkMessage.Type.ALLY_CHAT
                        ? TeamChatManager.ALLY_PREFIX : TeamChatManager.TEAM_PREFIX,
                payload.getOrDefault("sender", ""), recipientTeams, Component.text(payload.getOrDefault("message", "")));
    }

    /**
     * Wire form: a header line "version messageId sourceServer timestamp type teamId playerId"
     * ("-" for an absent id), then one "key=value" line per payload entry. Server, keys and values
     * are URL-encoded, so they hold no space, '=' or line break.
     */
    static String encode(NetworkMessage message) {
        StringBuilder text = new StringBuilder()
                .append(message.protocolVersion()).append(' ')
                .append(message.messageId()).append(' ')
                .append(escape(message.sourceServer())).append(' ')
                .append(message.timestamp()).append(' ')
                .append(message.type().name()).append(' ')
                .append(message.teamId().map(UUID::toString).orElse("-")).append(' ')
                .append(message.playerId().map(UUID::toString).orElse("-"));
        message.payload().forEach((key, value) -> text.append('\n').append(escape(key)).append('=').append(escape(value)));
        return text.toString();
    }

    static NetworkMessage decode(String text) {
        String[] lines = text.split("\n");
        String[] header = lines[0].split(" ");
        if (header.length != 7) throw new IllegalArgumentException("header has " + header.length + " fields");
        Map<String, String> payload = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int separator = lines[i].indexOf('=');
            if (separator < 0) throw new IllegalArgumentException("payload line without '='");
            payload.put(unescape(lines[i].substring(0, separator)), unescape(lines[i].substring(separator + 1)));
        }
        return new NetworkMessage(Integer.parseInt(header[0]), UUID.fromString(header[1]), unescape(header[2]),
                Instant.parse(header[3]), NetworkMessage.Type.valueOf(header[4]), payload,
                header[5].equals("-") ? Optional.empty() : Optional.of(UUID.fromString(header[5])),
                header[6].equals("-") ? Optional.empty() : Optional.of(UUID.fromString(header[6])));
    }

    private static String escape(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String unescape(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * The Redis side: a pool that publishes from its own thread (publish is called on the main
     * thread) and a dedicated connection subscribed on a second thread, reconnecting after a loss.
     */
    private final class RedisLink {
        private final HostAndPort address;
        private final JedisClientConfig clientConfig;
        private final String channel;
        private final JedisPooled pool;
        private final ExecutorService publisher = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "NexoraTeams-Network-Publisher");
            thread.setDaemon(true);
            return thread;
        });
        private final Thread subscriber;
        private boolean closed;
        private Jedis connection;
        private JedisPubSub subscription;

        RedisLink(String host, int port, String password, String channel) {
            this.address = new HostAndPort(host, port);
            this.clientConfig = DefaultJedisClientConfig.builder()
                    .password(password == null || password.isEmpty() ? null : password).build();
            this.channel = channel;
            this.pool = new JedisPooled(address, clientConfig);
            this.subscriber = new Thread(this::listen, "NexoraTeams-Network-Subscriber");
            subscriber.setDaemon(true);
            subscriber.start();
        }

        void send(NetworkMessage message) {
            String text = encode(message);
            try {
                publisher.execute(() -> {
                    try {
                        pool.publish(channel, text);
                    } catch (RuntimeException error) {
                        plugin.getLogger().warning("Could not publish a " + message.type() + " network message: " + error);
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // The bridge is closed; there is nothing left to publish through.
            }
        }

        private void listen() {
            while (true) {
                try (Jedis jedis = new Jedis(address, clientConfig)) {
                    JedisPubSub listener = new JedisPubSub() {
                        @Override
                        public void onSubscribe(String subscribed, int count) {
                            plugin.getLogger().info("Network: subscribed to Redis channel " + subscribed);
                        }

                        @Override
                        public void onMessage(String from, String text) {
                            received(text);
                        }
                    };
                    // Registered under the lock so close() either sees this connection or stops
                    // the loop before it subscribes.
                    synchronized (this) {
                        if (closed) return;
                        connection = jedis;
                        subscription = listener;
                    }
                    jedis.subscribe(listener, channel);
                } catch (RuntimeException error) {
                    if (isClosed()) return;
                    plugin.getLogger().warning("Redis subscription failed, retrying in 5 seconds: " + error);
                }
                if (isClosed()) return;
                try {
                    Thread.sleep(5_000L);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }

        private synchronized boolean isClosed() {
            return closed;
        }

        void close() {
            Jedis current;
            JedisPubSub listener;
            synchronized (this) {
                closed = true;
                current = connection;
                listener = subscription;
            }
            try {
                if (listener != null && listener.isSubscribed()) listener.unsubscribe();
            } catch (RuntimeException ignored) {
                // The connection is dropped below if the unsubscribe did not get through.
            }
            // Wakes the reconnect pause.
            subscriber.interrupt();
            join(current);
            publisher.shutdown();
            try {
                if (!publisher.awaitTermination(5, TimeUnit.SECONDS)) publisher.shutdownNow();
            } catch (InterruptedException interrupted) {
                publisher.shutdownNow();
                Thread.currentThread().interrupt();
            }
            pool.close();
        }

        private void join(Jedis current) {
            try {
                subscriber.join(2_000L);
                // A subscription that has not been confirmed yet cannot be unsubscribed, so its
                // connection is closed instead, which ends the blocking read.
                if (subscriber.isAlive() && current != null) current.disconnect();
                subscriber.join(2_000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
