package dev.elmetro.nexorateams.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class TeamNameNormalizerTest {
    @Test
    void displayTrimsCollapsesWhitespaceAndDropsControls() {
        assertEquals("Night Wolves", TeamNameNormalizer.display("  Night \t\n Wolves\u00a0 "));
        assertEquals("Wo lf", TeamNameNormalizer.display("W\u0000o \u0007 l\u0085f"));
        assertEquals("Zorro \uD83D\uDC3A", TeamNameNormalizer.display("Zorro \uD83D\uDC3A"));
        assertEquals("", TeamNameNormalizer.display(null));
    }

    @Test
    void normalizeKeepsLowerCaseLettersAndDigitsOnly() {
        assertEquals("nightwolves42", TeamNameNormalizer.normalize(" Night-Wolves_42! \uD83D\uDC3A"));
        assertEquals("smørebrød", TeamNameNormalizer.normalize("SMØRE BRØD"));
        assertEquals("", TeamNameNormalizer.normalize(null));
        for (String raw : List.of("  Ab\u0131\u017f \t%_C\uD83D\uDC3A ", "STRASSE ß", "\u01c5ivko")) {
            String key = TeamNameNormalizer.normalize(raw);
            assertEquals(key, TeamNameNormalizer.normalize(TeamNameNormalizer.display(raw)));
            assertEquals(key, TeamNameNormalizer.normalize(key));
            assertEquals(key.replace("ß", "ss"), TeamNameNormalizer.normalize(raw.toUpperCase(Locale.ROOT)));
            assertTrue(key.length() <= raw.length());
        }
    }

    @Test
    void levenshteinCountsCodePointEdits() {
        assertEquals(1, TeamNameNormalizer.levenshtein("wolfes", "wolves"));
        assertEquals(3, TeamNameNormalizer.levenshtein("kitten", "sitting"));
        assertEquals(3, TeamNameNormalizer.levenshtein("sitting", "kitten"));
        assertEquals(4, TeamNameNormalizer.levenshtein("", "team"));
        assertEquals(0, TeamNameNormalizer.levenshtein("wolves", "wolves"));
        assertEquals(1, TeamNameNormalizer.levenshtein("a\uD83D\uDC3A", "a\uD83E\uDD8A"));
    }
}
