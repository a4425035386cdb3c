/*
 * Exercises ConfirmationTokenService with a 30-second lifetime on a MutableClock and two random
 * actors. A token must be consumed once, only by the actor it was issued to and only for the
 * action named at issue, and it dies at its expiry or when its actor cancels.
 */
package dev.elmetro.nexorateams.core.security;

import dev.elmetro.nexorateams.core.MutableClock;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfirmationTokenServiceTest {
    private final MutableClock clock = new MutableClock();
    private final ConfirmationTokenService tokens = new ConfirmationTokenService(Duration.ofSeconds(30), clock);
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    @Test
    void aTokenConfirmsOnceAndOnlyForItsActorAndAction() {
        String token = tokens.issue(alice, "archive:team");
        assertTrue(token.matches("[A-HJ-NP-Z2-9]{5}"), token);
        assertTrue(tokens.consume(alice, token.toLowerCase(Locale.ROOT), "archive:team"));
        assertFalse(tokens.consume(alice, token, "archive:team"), "second use");
        assertFalse(tokens.consume(alice, tokens.issue(alice, "archive:team"), "transfer:team"), "other action");
        assertFalse(tokens.consume(bob, tokens.issue(alice, "archive:team"), "archive:team"), "other actor");
    }

    @Test
    void aTokenDiesAtItsExpiryOrWhenItsActorCancels() {
        String expired = tokens.issue(alice, "archive:team");
        // Exactly 30 seconds already counts as expired, while a fresh token consumed 29 seconds
        // later still works.
        clock.advance(Duration.ofSeconds(30));
        assertFalse(tokens.consume(alice, expired, "archive:team"));
        String inTime = tokens.issue(alice, "archive:team");
        clock.advance(Duration.ofSeconds(29));
        assertTrue(tokens.consume(alice, inTime, "archive:team"));

        String cancelled = tokens.issue(alice, "archive:team");
        String kept = tokens.issue(bob, "archive:team");
        tokens.cancel(alice);
        assertFalse(tokens.consume(alice, cancelled, "archive:team"));
        assertTrue(tokens.consume(bob, kept, "archive:team"));
    }
}
