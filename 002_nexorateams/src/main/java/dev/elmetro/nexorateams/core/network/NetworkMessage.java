/*
 * Describes one cross-server event: protocol version, unique id, source server, timestamp, event
 * type, a string payload, and optional team and player ids.
 */
package dev.elmetro.nexorateams.core.network;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Cross-server message envelope with an immutable payload. */
public record NetworkMessage(int protocolVersion, UUID messageId, String sourceServer, Instant timestamp,
                             Type type, Map<String, String> payload, Optional<UUID> teamId,
                             Optional<UUID> playerId) {
    public NetworkMessage {
        // Map.copyOf makes the payload immutable and throws on a null map, null keys or null
        // values.
        payload = Map.copyOf(payload);
    }

    public enum Type {
        TEAM_CREATED, TEAM_UPDATED, TEAM_DISBANDED, MEMBER_JOINED, MEMBER_LEFT,
        MEMBER_ROLE_CHANGED, RELATION_CHANGED, LIMITS_CHANGED, BANK_CHANGED,
        VAULT_LOCK_CHANGED, TEAM_CHAT, ALLY_CHAT, NOTIFICATION, PLAYER_SERVER_CHANGED,
        CACHE_INVALIDATE, SERVER_HEARTBEAT, VERSION_HANDSHAKE
    }
}
