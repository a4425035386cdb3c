package dev.elmetro.nexorateams.core.teleport;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;

/**
 * Pure timing and safety rules for delayed home teleports: countdown cadence,
 * tick conversion, movement cancellation, and interruption feedback.
 */
public final class HomeTeleportPolicy {

    public static final int TICKS_PER_SECOND = 20;

    private HomeTeleportPolicy() {}

    /** Returns the countdown from {@code seconds} to one. */
    public static List<Integer> countdown(int seconds) {
        // For example, countdown(3) returns [3, 2, 1]; zero or negative values are rejected.
        if (seconds < 1) throw new IllegalArgumentException("Countdown must be at least one second");
        return IntStream.iterate(seconds, value -> value - 1)
                .limit(seconds)
                .boxed()
                .toList();
    }

    /** Tick at which the countdown completes. */
    public static long completionTick(int seconds) {
        if (seconds < 1) throw new IllegalArgumentException("Countdown must be at least one second");
        // Widening before the multiply avoids int overflow on very large values; 5 seconds gives
        // tick 100.
        return seconds * (long) TICKS_PER_SECOND;
    }

    /** Block-grid movement check, ignoring head and camera rotation. */
    public static boolean changedBlock(BlockPosition start, BlockPosition current) {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(current, "current");
        // Only the integer block coordinates and world are compared, so rotation and movement
        // within a block never count.
        return !start.worldId().equals(current.worldId())
                || start.x() != current.x()
                || start.y() != current.y()
                || start.z() != current.z();
    }

    /**
     * An interrupted countdown never charges the cost nor starts the cooldown.
     */
    public static CancellationOutcome cancel(boolean primarySoundAvailable, String primarySound, String fallbackSound) {
        String sound = primarySoundAvailable ? primarySound : fallbackSound;
        // Cancellation never charges money or applies the cooldown, clears the title and marks the
        // countdown cancelled.
        return new CancellationOutcome(false, false, false, true, sound);
    }

    public record BlockPosition(UUID worldId, int x, int y, int z) {
        public BlockPosition {
            // A null world is rejected here so changedBlock can compare worlds directly.
            Objects.requireNonNull(worldId, "worldId");
        }
    }

    public record CancellationOutcome(
            boolean chargeMoney,
            boolean applyCooldown,
            boolean titleActive,
            boolean countdownCancelled,
            String sound
    ) {}
}
