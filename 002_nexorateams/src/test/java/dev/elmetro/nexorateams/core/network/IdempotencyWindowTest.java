/*
 * Drives IdempotencyWindow with a MutableClock to show that first() accepts a message id once,
 * rejects equal ids, including a separately parsed copy, until five minutes have passed, then
 * accepts it again.
 */
package dev.elmetro.nexorateams.core.network;

import dev.elmetro.nexorateams.core.MutableClock;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdempotencyWindowTest {
    @Test
    void aMessageIdPassesOnceUntilItsWindowEnds() {
        MutableClock clock = new MutableClock();
        IdempotencyWindow window = new IdempotencyWindow(Duration.ofMinutes(5), clock);
        UUID id = UUID.randomUUID();
        assertTrue(window.first(id));
        assertFalse(window.first(UUID.fromString(id.toString())), "repeat");
        assertTrue(window.first(UUID.randomUUID()), "other id");
        // One millisecond short of five minutes the id is still held; the window ends exactly at
        // its length.
        clock.advance(Duration.ofMinutes(5).minusMillis(1));
        assertFalse(window.first(id), "repeat just inside the window");
        clock.advance(Duration.ofMillis(1));
        assertTrue(window.first(id), "window over");
    }
}
