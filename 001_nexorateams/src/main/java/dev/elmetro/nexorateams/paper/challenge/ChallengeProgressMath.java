/*
 * Pure helpers that clamp challenge progress and read a level off a cumulative experience curve.
 */
package dev.elmetro.nexorateams.paper.challenge;

import java.util.Map;
import java.util.NavigableMap;

public final class ChallengeProgressMath {
    private ChallengeProgressMath() {
    }

    public static Advance advance(final long current, final long required, final long contribution) {
        if (current < 0 || required < 1 || contribution < 1) {
            throw new IllegalArgumentException("Progress values must be non-negative and contribution must be positive");
        }
        // Progress never passes required. With current 8, required 10 and contribution 5, only 2
        // is accepted, progress becomes 10 and completedNow is true; a second call accepts 0 and
        // reports false.
        final long remaining = Math.max(0, required - current);
        final long accepted = Math.min(remaining, contribution);
        final long updated = current + accepted;
        return new Advance(updated, accepted, current < required && updated >= required);
    }

    public static int levelFor(final long cumulativeExperience, final NavigableMap<Integer, Long> cumulativeCurve) {
        if (cumulativeExperience < 0 || cumulativeCurve.isEmpty()) {
            throw new IllegalArgumentException("Invalid level curve input");
        }
        int level = cumulativeCurve.firstKey();
        // Returns the last level whose threshold is at most the experience, stopping at the first
        // higher threshold. With {1:0, 2:100, 3:250} and 180 XP the result is 2.
        for (final Map.Entry<Integer, Long> entry : cumulativeCurve.entrySet()) {
            if (entry.getValue() > cumulativeExperience) {
                break;
            }
            level = entry.getKey();
        }
        return level;
    }

    public record Advance(long progress, long accepted, boolean completedNow) {
    }
}
