/*
 * Maps an experience balance to a level through a copied, key-sorted table of level to required
 * experience, and looks up the requirement for a given level.
 */
package dev.elmetro.nexorateams.core.progression;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** Resolves the highest contiguous level for an integer experience balance. */
public final class ProgressionCalculator {
    private final NavigableMap<Integer, Long> requiredExperience;

    public ProgressionCalculator(NavigableMap<Integer, Long> requiredExperience) {
        this.requiredExperience = new TreeMap<>(requiredExperience);
    }

    public int levelFor(long experience) {
        int level = 1;
        for (Map.Entry<Integer, Long> entry : requiredExperience.entrySet()) {
            // Levels are walked in ascending order and the walk stops at the first requirement not
            // met. With 2→100 and 3→50, an experience of 60 stays at level 1, and 1 is also the
            // result when no entry is met.
            if (experience < entry.getValue()) break;
            level = entry.getKey();
        }
        return level;
    }

    public long requiredFor(int level) {
        // A level missing from the table needs Long.MAX_VALUE.
        return requiredExperience.getOrDefault(level, Long.MAX_VALUE);
    }
}
