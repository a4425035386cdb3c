/*
 * Holds a request between two identifiers; expired is true from expiresAt onward, inclusive.
 */
package dev.elmetro.nexorateams.core.time;

import java.time.Instant;
import java.util.UUID;

public record ExpiringRequest(UUID id, UUID sourceId, UUID targetId, Instant expiresAt) {
    public boolean expired(Instant now) { return !now.isBefore(expiresAt); }
}
