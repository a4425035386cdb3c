/*
 * Limits how often an actor may act per category with a sliding window of the timestamps of
 * allowed calls, keyed by actor and category.
 */
package dev.elmetro.nexorateams.paper.security;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RateLimiter {
    private final Map<String, Deque<Long>> events = new ConcurrentHashMap<>();

    public boolean allow(UUID actor, String category, int maximum, Duration window) {
        long now = System.currentTimeMillis();
        long cutoff = now - window.toMillis();
        String key = actor + ":" + category;
        Deque<Long> queue = events.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peekFirst() < cutoff) queue.removeFirst();
            // Example: maximum 3 and a 10 s window, with events at 0, 2 and 4 s. A call at 5 s is
            // refused and not recorded; at 11 s the 0 s event has expired and the call is allowed.
            if (queue.size() >= maximum) return false;
            queue.addLast(now);
            return true;
        }
    }

    public void clear(UUID actor) {
        events.keySet().removeIf(key -> key.startsWith(actor + ":"));
    }
}
