/*
 * Resolves a numeric limit by taking the first present source in a fixed precedence that ends at
 * the configured default. It then adds both bonuses and clamps the sum to the range zero to
 * hardCap.
 */
package dev.elmetro.nexorateams.core.limit;

import java.util.OptionalInt;

/** Takes the first present base limit in precedence order, adds progression and temporary bonuses, and clamps to the hard cap. */
public final class LimitResolver {
    public int resolve(Input input) {
        int base = first(input.adminOverride(), input.temporaryBaseOverride(), input.metadata(),
                input.numericPermission(), input.ownerRank(), OptionalInt.of(input.configuredDefault()));
        // Summing in long stops a large base plus bonuses from wrapping before the clamp.
        long uncapped = (long) base + input.progressionBonus() + input.temporaryBonus();
        // Example: base 10, bonuses 3 and 2 and cap 12 give 12, and a negative sum gives 0.
        return (int) Math.max(0L, Math.min(input.hardCap(), uncapped));
    }

    @SafeVarargs
    private static int first(OptionalInt... values) {
        for (OptionalInt value : values) {
            if (value.isPresent()) return value.getAsInt();
        }
        return 0;
    }

    public record Input(OptionalInt adminOverride, OptionalInt temporaryBaseOverride, OptionalInt metadata,
                        OptionalInt numericPermission, OptionalInt ownerRank, int configuredDefault,
                        int progressionBonus, int temporaryBonus, int hardCap) {
    }
}
