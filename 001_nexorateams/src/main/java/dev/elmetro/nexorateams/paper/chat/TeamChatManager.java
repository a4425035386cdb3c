/*
 * Routes a chat line from a player to the online members of their team, or of their team plus its
 * allied teams, and hands each line to a pluggable cross-server publisher. send resolves the
 * sender's team asynchronously through the service and refreshes the runtime cache with it. For
 * the ally channel it also fetches the team's relationships. deliver then moves to the main thread
 * to show, log and publish the line. show is static and decides who sees a line only from cached
 * team membership. A separate concurrent map keeps each player's channel toggle, and the publisher
 * field starts as a no-op.
 */
package dev.elmetro.nexorateams.paper.chat;

import dev.elmetro.nexorateams.api.model.RelationType;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Text-only team and ally chat with per-player channel toggles.  Messages are
 * delivered to online members of the recipient teams and handed to an optional
 * network publisher for other servers.
 */
public final class TeamChatManager {

    public enum Channel { TEAM, ALLY }

    /**
     * deliver picks the published Channel by checking whether the prefix contains the ally
     * small-caps text, so that text must stay in ALLY_PREFIX and out of TEAM_PREFIX.
     */
    public static final String TEAM_PREFIX = "<#9D4EDD>[ᴛᴇᴀᴍ]</#9D4EDD>";
    public static final String ALLY_PREFIX = "<#C77DFF>[ᴀʟʟʏ]</#C77DFF>";

    private final JavaPlugin plugin;
    private final NexoraService service;
    private final RuntimeCache cache;
    private final MessageService messages;
    /**
     * A player with no entry has no channel toggled; a null value is never stored, because compute
     * removes the key when it returns null.
     */
    private final Map<UUID, Channel> toggles = new ConcurrentHashMap<>();
    /**
     * Volatile so that a publisher set from any thread is seen by the scheduler tasks that call
     * it.
     */
    private volatile NetworkPublisher networkPublisher = NetworkPublisher.NONE;

    @FunctionalInterface
    public interface NetworkPublisher {
        /**
         * No-op default, so deliver can call the publisher without a null check.
         */
        NetworkPublisher NONE = (channel, sender, team, recipients, message) -> {};
        void publish(Channel channel, Player sender, TeamView senderTeam, Set<UUID> recipientTeams, Component message);
    }

    public TeamChatManager(JavaPlugin plugin, NexoraService service, RuntimeCache cache, MessageService messages) {
        this.plugin = plugin; this.service = service; this.cache = cache; this.messages = messages;
    }

    /**
     * Selecting the channel that is already active clears it, and selecting another one replaces
     * it. For example, TEAM then TEAM returns null, while TEAM then ALLY returns ALLY. The return
     * value is the new state.
     */
    public Channel toggle(UUID playerId, Channel channel) {
        return toggles.compute(playerId, (ignored, current) -> current == channel ? null : channel);
    }
    public Channel channel(UUID playerId) { return toggles.get(playerId); }
    public void clear(UUID playerId) { toggles.remove(playerId); }
    public void networkPublisher(NetworkPublisher publisher) {
        // A null publisher is mapped to NONE, which keeps the field non-null.
        this.networkPublisher = publisher == null ? NetworkPublisher.NONE : publisher;
    }

    public void send(Player sender, Channel channel, Component body) {
        UUID senderId = sender.getUniqueId();
        // The callback runs on whichever thread completes the future, so every Bukkit call below
        // goes through sync.
        service.findPlayerTeam(senderId).whenComplete((optional, error) -> {
            // A lookup error and a missing team both give the same reply, and the reply is
            // scheduled on the main thread.
            if (error != null || optional.isEmpty()) { sync(() -> sender.sendMessage(Component.text("You are not in a team"))); return; }
            TeamView team = optional.get();
            // Stores the sender's fresh team in the cache, because show finds recipients only
            // through cache.playerTeam.
            cache.update(senderId, team);
            if (channel == Channel.TEAM) {
                deliver(sender, team, Set.of(team.id()), body, TEAM_PREFIX);
                return;
            }
            service.relationships(team.id()).whenComplete((relations, relationError) -> {
                Set<UUID> recipients = new HashSet<>();
                recipients.add(team.id());
                // The sender's own team is always a recipient. If the relationship lookup fails,
                // the line still goes to that team alone, and only ALLY relations add other teams.
                if (relationError == null) relations.forEach((otherId, type) -> {
                    if (type == RelationType.ALLY) recipients.add(otherId);
                });
                deliver(sender, team, recipients, body, ALLY_PREFIX);
            });
        });
    }

    private void deliver(Player sender, TeamView senderTeam, Set<UUID> recipientTeams,
                         Component body, String prefixTag) {
        sync(() -> {
            show(messages, cache, prefixTag, sender.getName(), recipientTeams, body);
            // The regex strips the tags, so the log reads like "[Red/[ᴛᴇᴀᴍ]] Steve: hello", with
            // the body serialized as plain text.
            plugin.getLogger().info("[" + senderTeam.name() + "/" + prefixTag.replaceAll("<[^>]+>", "")
                    + "] " + sender.getName() + ": " + PlainTextComponentSerializer.plainText().serialize(body));
            networkPublisher.publish(prefixTag.contains("ᴀʟʟʏ") ? Channel.ALLY : Channel.TEAM, sender, senderTeam, recipientTeams, body);
        });
    }

    /**
     * Shows a chat line on this server; the network bridge uses it for lines from other servers.
     * Each online player gets at most one copy. Members of a recipient team get the plain message.
     * Anyone else with the spy permission gets it wrapped in the spy tag.
     */
    public static void show(MessageService messages, RuntimeCache cache, String prefixTag, String senderName,
                            Set<UUID> recipientTeams, Component body) {
        // The line is formatted once and reused for every recipient and inside every spy wrapper.
        Component formatted = messages.raw(prefixTag + " <#FFFFFF><sender></#FFFFFF> <#B8A9C9>»</#B8A9C9> <message>",
                Map.of("sender", Component.text(senderName), "message", body));
        for (Player online : Bukkit.getOnlinePlayers()) {
            Optional<TeamView> audienceTeam = cache.playerTeam(online.getUniqueId());
            // Membership comes only from the runtime cache. A player with no cached team falls
            // through to the spy check.
            if (audienceTeam.isPresent() && recipientTeams.contains(audienceTeam.get().id())) {
                online.sendMessage(formatted);
            } else if (online.hasPermission("nexorateams.admin.chatspy")) {
                online.sendMessage(messages.raw("<#B8A9C9>[ѕᴘʏ]</#B8A9C9> <message>", Map.of("message", formatted)));
            }
        }
    }

    /**
     * runTask queues the action for a later tick on the main server thread, which keeps player
     * messaging and the publisher call off the async callback threads.
     */
    private void sync(Runnable action) { Bukkit.getScheduler().runTask(plugin, action); }
}
