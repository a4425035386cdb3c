/*
 * Validating record for one challenge: the compact constructor trims and checks text, lowercases
 * and pattern-matches the id, enforces positive progress, reward and unlock level, and normalizes
 * the optional bank reward and integration, so any existing instance already obeys these rules.
 */
package dev.elmetro.nexorateams.api.model;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Immutable, validated challenge definition.
 */
public record ChallengeDefinition(
    String id,
    String displayName,
    String description,
    ChallengeTier tier,
    long requiredProgress,
    long experienceReward,
    Optional<BigDecimal> bankReward,
    Optional<String> requiredIntegration,
    boolean repeatable,
    boolean enabled,
    ChallengeProgressSource progressSource,
    ChallengeAntiFarmingPolicy antiFarmingPolicy,
    int unlockLevel,
    ChallengePrerequisitePolicy prerequisitePolicy) {
    /**
     * Ids start with a lowercase letter or digit followed by 2 to 63 letters, digits or hyphens,
     * giving 3 to 64 characters; "mine-ores" passes, "ab" fails.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{2,63}");

    public ChallengeDefinition {
        // Trimming and lowercasing come before the match, so " Mine-Ores " becomes "mine-ores" and
        // passes instead of being rejected for case.
        id = requireText(id, "id").toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid challenge id: " + id);
        }
        displayName = requireText(displayName, "display name");
        description = requireText(description, "description");
        tier = Objects.requireNonNull(tier, "tier");
        if (requiredProgress <= 0L) {
            throw new IllegalArgumentException("required progress must be positive");
        }
        if (experienceReward <= 0L) {
            throw new IllegalArgumentException("experience reward must be positive");
        }
        bankReward = Objects.requireNonNull(bankReward, "bank reward").map(value -> {
            if (value.signum() < 0) {
                throw new IllegalArgumentException("bank reward cannot be negative");
            }
            // stripTrailingZeros makes 10.00 and 10 store the same value, 1E+1, so equality
            // depends on value rather than scale.
            return value.stripTrailingZeros();
        });
        // Trimmed blanks and "none" in any case collapse to empty, so " NONE " and "" both mean no
        // integration is required.
        requiredIntegration = Objects.requireNonNull(requiredIntegration, "required integration")
            .map(String::trim)
            .filter(value -> !value.isEmpty() && !value.equalsIgnoreCase("NONE"));
        progressSource = Objects.requireNonNull(progressSource, "progress source");
        antiFarmingPolicy = Objects.requireNonNull(antiFarmingPolicy, "anti-farming policy");
        if (unlockLevel < 1) {
            throw new IllegalArgumentException("unlock level must be positive");
        }
        prerequisitePolicy = Objects.requireNonNull(prerequisitePolicy, "prerequisite policy");
    }

    public BigDecimal bankRewardOrZero() {
        return bankReward.orElse(BigDecimal.ZERO);
    }

    private static String requireText(String value, String label) {
        Objects.requireNonNull(value, label);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(label + " cannot be blank");
        }
        return trimmed;
    }
}
