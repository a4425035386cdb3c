/*
 * Deduplicates message ids for a ttl. Each call first purges expired entries, then stores the id
 * with an expiry of now plus ttl and reports whether the id was absent.
 */
package dev.elmetro.nexorateams.core.network;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Accepts each distributed message identifier only once within a bounded retention window. */
public final class IdempotencyWindow {
    private final Map<UUID, Instant> seen = new ConcurrentHashMap<>();
    private final Duration ttl;
    private final Clock clock;

    public IdempotencyWindow(Duration ttl) {
        this(ttl, Clock.systemUTC());
    }

    public IdempotencyWindow(Duration ttl, Clock clock) {
        this.ttl = ttl;
        this.clock = clock;
    }

    public boolean first(UUID id) {
        Instant now = clock.instant();
        // An entry expires at exactly its stored instant, so a zero ttl accepts a repeated id on
        // the next call.
        seen.entrySet().removeIf(entry -> !now.isBefore(entry.getValue()));
        return seen.putIfAbsent(id, now.plus(ttl)) == null;
    }
}
