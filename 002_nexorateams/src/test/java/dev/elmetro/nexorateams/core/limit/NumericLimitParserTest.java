/*
 * Pins down NumericLimitParser's two readers, highestPositive over permission nodes and metadata
 * over one string, each bounded by an inclusive cap: 100 passes with cap 100, 101 does not.
 */
package dev.elmetro.nexorateams.core.limit;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NumericLimitParserTest {
    private static final String PREFIX = "nexorateams.limit.homes.";

    @Test
    void permissionNodesGiveTheHighestGrantedNumberWithinTheCap() {
        Map<String, Boolean> nodes = Map.of(
                PREFIX + "3", true,
                PREFIX + "7", true,
                PREFIX + "9", false,
                PREFIX + "500", true,
                PREFIX + "+8", true,
                "nexorateams.limit.warps.8", true);
        // Of the homes nodes, 9 is not granted, 500 exceeds cap 100 and +8 carries a sign, so 7
        // beats 3; the warps node has another prefix.
        assertEquals(OptionalInt.of(7), NumericLimitParser.highestPositive(nodes, PREFIX, 100));
        assertEquals(OptionalInt.empty(), NumericLimitParser.highestPositive(Map.of(PREFIX + "x", true), PREFIX, 100));
    }

    @Test
    void metadataIsReadOnlyAsPlainDigitsUpToTheCap() {
        assertEquals(OptionalInt.of(100), NumericLimitParser.metadata("100", 100));
        assertEquals(OptionalInt.empty(), NumericLimitParser.metadata("101", 100));
        assertEquals(OptionalInt.empty(), NumericLimitParser.metadata("-5", 100));
        // Digits that overflow int give empty rather than an exception, even with the cap at
        // MAX_VALUE.
        assertEquals(OptionalInt.empty(), NumericLimitParser.metadata("99999999999", Integer.MAX_VALUE));
        assertEquals(OptionalInt.empty(), NumericLimitParser.metadata(null, 100));
    }
}
