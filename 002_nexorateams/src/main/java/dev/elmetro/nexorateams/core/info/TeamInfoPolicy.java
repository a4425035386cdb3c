package dev.elmetro.nexorateams.core.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Stateless helpers for rendering team information. */
public final class TeamInfoPolicy {
    private TeamInfoPolicy() {
    }

    /** Colours a name by online state, replacing angle brackets so the name cannot inject MiniMessage tags. */
    public static String colouredName(String name, boolean online) {
        return (online ? "<#62E6A7>" : "<#FF335F>")
                + name.replace("<", "‹").replace(">", "›")
                + (online ? "</#62E6A7>" : "</#FF335F>");
    }

    /** Returns a leaderboard position label from a cached snapshot, or an unranked label when absent. */
    public static String cachedPosition(UUID teamId, Map<UUID, Integer> snapshot) {
        Integer position = snapshot.get(teamId);
        // A team missing from the snapshot is shown as unranked, never as position zero.
        return position == null ? "ᴜɴʀᴀɴᴋᴇᴅ" : "#" + position;
    }

    /** Splits the values into consecutive immutable lines of at most {@code perLine} entries. */
    public static <T> List<List<T>> wrap(List<T> values, int perLine) {
        // A perLine of zero would never advance start and loop forever, and a negative one would
        // step backwards.
        if (perLine < 1) {
            throw new IllegalArgumentException("perLine must be positive");
        }
        List<List<T>> lines = new ArrayList<>();
        for (int start = 0; start < values.size(); start += perLine) {
            // For example, five values with perLine 2 give [a, b], [c, d], [e]. An empty input
            // gives an empty list.
            lines.add(List.copyOf(values.subList(start, Math.min(values.size(), start + perLine))));
        }
        return List.copyOf(lines);
    }
}
