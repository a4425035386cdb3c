/*
 * Checks a color change in a fixed order and returns the first status that fails. detail holds the
 * required level for LEVEL_REQUIRED, the remaining seconds for COOLDOWN, and 0 otherwise.
 */
package dev.elmetro.nexorateams.paper.config;

/** Decides whether a team may switch to a given color option. */
public final class TeamColorSelectionPolicy {
    public enum Status { ALLOWED, UNKNOWN, DISABLED, ALREADY_SELECTED, LEVEL_REQUIRED, PERMISSION_REQUIRED, COOLDOWN }

    public record Result(Status status, long detail) {
        public boolean allowed() { return status == Status.ALLOWED; }
    }

    private TeamColorSelectionPolicy() { }

    public static Result evaluate(String currentId, TeamColorPalette.ColorOption option, int teamLevel,
                                  boolean hasPermission, long nowMillis, long cooldownUntilMillis) {
        if (option == null) return new Result(Status.UNKNOWN, 0L);
        if (!option.enabled()) return new Result(Status.DISABLED, 0L);
        if (option.id().equals(currentId)) return new Result(Status.ALREADY_SELECTED, 0L);
        if (teamLevel < option.minimumLevel())
            return new Result(Status.LEVEL_REQUIRED, option.minimumLevel());
        // The permission is checked only when the option names one, and the caller is the one who
        // decides hasPermission.
        if (!option.permission().isBlank() && !hasPermission)
            return new Result(Status.PERMISSION_REQUIRED, 0L);
        if (nowMillis < cooldownUntilMillis) {
            // Remaining cooldown in whole seconds, rounded up and at least 1.
            long delta = cooldownUntilMillis - nowMillis;
            // For example, 1500 ms remaining gives (1500 + 999) / 1000 = 2 seconds, and 1 ms
            // remaining gives 1.
            return new Result(Status.COOLDOWN, Math.max(1L, (delta + 999L) / 1000L));
        }
        return new Result(Status.ALLOWED, 0L);
    }
}
