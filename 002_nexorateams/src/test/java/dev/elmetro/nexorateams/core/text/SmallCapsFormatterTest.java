/*
 * Expects SmallCapsFormatter.format to turn letters of either case into small capitals, keep
 * digits, punctuation, angle-bracket tags, percent placeholders and brace tokens unchanged, and
 * pass null through.
 */
package dev.elmetro.nexorateams.core.text;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SmallCapsFormatterTest {
    @Test
    void lettersOfEitherCaseBecomeSmallCapsAndOtherCharactersStay() {
        assertEquals("\u1d1b\u1d07\u1d00\u1d0d 7!", SmallCapsFormatter.format("TeaM 7!"));
        assertNull(SmallCapsFormatter.format(null));
    }

    @Test
    void tagsAndPlaceholdersAreCopiedVerbatim() {
        assertEquals("<red>\u1d00</red> %team_name% {count} \u0299",
                SmallCapsFormatter.format("<red>a</red> %team_name% {count} b"));
    }
}
