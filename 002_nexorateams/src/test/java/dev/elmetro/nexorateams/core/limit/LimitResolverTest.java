/*
 * Checks how LimitResolver picks a base limit and adds bonuses, through a helper that fills the
 * admin, external, default, bonus and cap slots and leaves the other two optional slots of Input
 * empty.
 */
package dev.elmetro.nexorateams.core.limit;

import org.junit.jupiter.api.Test;

import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LimitResolverTest {
    private final LimitResolver resolver = new LimitResolver();

    // The slots the plug-in fills: admin override, external (metadata) value, default, bonuses, cap.
    private int resolve(OptionalInt admin, OptionalInt external, int configuredDefault,
                        int progressionBonus, int temporaryBonus, int hardCap) {
        return resolver.resolve(new LimitResolver.Input(admin, OptionalInt.empty(), external,
                OptionalInt.empty(), OptionalInt.empty(), configuredDefault, progressionBonus, temporaryBonus, hardCap));
    }

    @Test
    void adminOverrideWinsOverTheExternalValueWhichWinsOverTheDefault() {
        assertEquals(9, resolve(OptionalInt.of(9), OptionalInt.of(6), 3, 0, 0, 50));
        assertEquals(6, resolve(OptionalInt.empty(), OptionalInt.of(6), 3, 0, 0, 50));
        assertEquals(3, resolve(OptionalInt.empty(), OptionalInt.empty(), 3, 0, 0, 50));
    }

    @Test
    void bonusesAreAddedAndTheSumIsKeptWithinZeroAndTheCap() {
        // 5 + 2 + 1 = 8 stays under cap 50; with cap 6 the next line expects 6, and 5 - 9 = -4 is
        // raised to 0.
        assertEquals(8, resolve(OptionalInt.empty(), OptionalInt.empty(), 5, 2, 1, 50));
        assertEquals(6, resolve(OptionalInt.empty(), OptionalInt.empty(), 5, 2, 1, 6));
        assertEquals(0, resolve(OptionalInt.empty(), OptionalInt.empty(), 5, -9, 0, 50));
        // MAX_VALUE plus two bonuses would wrap negative in int arithmetic, so expecting MAX_VALUE
        // shows the sum is held at the cap without overflow.
        assertEquals(Integer.MAX_VALUE,
                resolve(OptionalInt.of(Integer.MAX_VALUE), OptionalInt.empty(), 0, 1, 1, Integer.MAX_VALUE));
    }
}
