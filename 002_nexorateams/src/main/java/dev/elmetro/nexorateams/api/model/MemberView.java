/*
 * Immutable member snapshot pairing player and team with role id, name and weight.
 */
package dev.elmetro.nexorateams.api.model;

import java.time.Instant;
import java.util.UUID;

public record MemberView(
    UUID playerId,
    UUID teamId,
    UUID roleId,
    String roleName,
    int roleWeight,
    Instant joinedAt,
    Instant lastSeen,
    String note) {
}
