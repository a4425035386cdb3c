/*
 * Issues short random tokens, each bound to one actor and one exact action string, and redeems
 * each at most once before it expires. Tokens live in a concurrent map keyed by token text. issue
 * purges expired entries first, consume removes the entry whatever the outcome, and cancel drops
 * every token of an actor. Time comes from the injected clock, so expiry can be driven in tests.
 */
package dev.elmetro.nexorateams.core.security;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfirmationTokenService {

    private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Duration ttl;
    private final Clock clock;

    public ConfirmationTokenService(Duration ttl) {
        this(ttl, Clock.systemUTC());
    }

    public ConfirmationTokenService(Duration ttl, Clock clock) {
        this.ttl = ttl;
        this.clock = clock;
    }

    public String issue(UUID actor, String exactAction) {
        purge();
        String token;
        do {
            token = randomToken();
        } while (pending.containsKey(token));
        pending.put(token, new Pending(actor, exactAction, clock.instant().plus(ttl)));
        return token;
    }

    /** Consumes a token only for the same actor and exact action. */
    public boolean consume(UUID actor, String token, String exactAction) {
        // Removal comes before the checks, so a wrong actor, wrong action or late attempt still
        // uses the token up; uppercasing lets lowercase input match.
        Pending value = pending.remove(token.toUpperCase());
        return value != null
                && value.actor().equals(actor)
                && value.action().equals(exactAction)
                && clock.instant().isBefore(value.expiresAt());
    }

    public void cancel(UUID actor) {
        pending.entrySet().removeIf(e -> e.getValue().actor().equals(actor));
    }

    public void purge() {
        Instant now = clock.instant();
        pending.entrySet().removeIf(e -> !now.isBefore(e.getValue().expiresAt()));
    }

    private String randomToken() {
        StringBuilder out = new StringBuilder(5);
        for (int i = 0; i < 5; i++) out.append(ALPHABET[random.nextInt(ALPHABET.length)]);
        return out.toString();
    }

    private record Pending(UUID actor, String action, Instant expiresAt) {}
}
