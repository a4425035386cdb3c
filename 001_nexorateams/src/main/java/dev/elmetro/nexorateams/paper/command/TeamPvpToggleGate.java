/*
 * Two concurrent maps guard a team's PvP toggle: tryBegin refuses a request during the debounce
 * window or while a previous toggle is still in flight, and finish must be called to release the
 * in-flight mark.
 */
package dev.elmetro.nexorateams.paper.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Prevents duplicate clicks/toggles while a team's PvP toggle is still in progress or debounced. */
final class TeamPvpToggleGate {
    private final Map<UUID, Long> debounceUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> inFlight = new ConcurrentHashMap<>();

    boolean tryBegin(UUID teamId, long nowMillis, long debounceMillis) {
        if (nowMillis < debounceUntil.getOrDefault(teamId, 0L)) return false;
        if (inFlight.putIfAbsent(teamId, Boolean.TRUE) != null) return false;
        // The window is measured from when the toggle begins. For example, now 1000 with debounce
        // 500 blocks until 1500, even after finish. A negative debounce is clamped to 0.
        debounceUntil.put(teamId, nowMillis + Math.max(0L, debounceMillis));
        return true;
    }

    void finish(UUID teamId) { inFlight.remove(teamId); }
}
