/*
 * Checks that the bundled default catalog holds exactly 50 challenges, with 10 in each
 * ChallengeTier and each at its tier's default unlock level. It then walks the definitions in
 * catalog order to enforce progression rules. Validation stops at the first violation, which is
 * thrown as a ChallengeConfigurationException.
 */
package dev.elmetro.nexorateams.core.challenge;

import dev.elmetro.nexorateams.api.model.ChallengeDefinition;
import dev.elmetro.nexorateams.api.model.ChallengeProgressSource;
import dev.elmetro.nexorateams.api.model.ChallengeTier;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Validates the structure and progression of the bundled default challenge catalog. */
public final class DefaultChallengeCatalogValidator {
    public static final int DEFAULT_CHALLENGE_COUNT = 50;
    public static final int CHALLENGES_PER_TIER = 10;

    public void validate(ChallengeCatalog catalog) {
        if (catalog.definitions().size() != DEFAULT_CHALLENGE_COUNT) {
            throw new ChallengeConfigurationException("Default catalog must contain exactly 50 challenges");
        }
        for (ChallengeTier tier : ChallengeTier.values()) {
            if (catalog.tier(tier).size() != CHALLENGES_PER_TIER) {
                throw new ChallengeConfigurationException(tier + " must contain exactly 10 challenges");
            }
            for (ChallengeDefinition challenge : catalog.tier(tier)) {
                if (challenge.unlockLevel() != tier.defaultUnlockLevel()) {
                    throw new ChallengeConfigurationException(challenge.id()
                            + " has the wrong default unlock level");
                }
            }
        }

        // Within this pass, ids must be unique, tier ordinals must not fall, and experience and
        // bank rewards must not decrease from one challenge to the next. The -1 seeds let the
        // first challenge pass every comparison.
        final Set<String> identifiers = new HashSet<>();
        int previousTier = -1;
        long previousExperience = -1L;
        BigDecimal previousBank = BigDecimal.valueOf(-1L);
        final Map<ChallengeProgressSource, Long> sourceTargets =
                new EnumMap<>(ChallengeProgressSource.class);
        for (ChallengeDefinition challenge : catalog.definitions()) {
            if (!identifiers.add(challenge.id())) {
                throw new ChallengeConfigurationException("Duplicate challenge id: " + challenge.id());
            }
            if (challenge.tier().ordinal() < previousTier) {
                throw new ChallengeConfigurationException("Challenge tiers are not ordered from easy to legendary");
            }
            if (challenge.experienceReward() < previousExperience) {
                throw new ChallengeConfigurationException("Experience rewards must not decrease at "
                        + challenge.id());
            }
            // compareTo compares by value, so bank rewards of 5 and 5.00 count as equal.
            if (challenge.bankRewardOrZero().compareTo(previousBank) < 0) {
                throw new ChallengeConfigurationException("Bank rewards must not decrease at "
                        + challenge.id());
            }
            // Each progress source keeps its latest target, so a later challenge reusing that
            // source must need strictly more, even across tiers: 64 then 128 passes, while 64 then
            // 64 fails.
            final Long previousSourceTarget = sourceTargets.put(challenge.progressSource(),
                    challenge.requiredProgress());
            if (previousSourceTarget != null
                    && challenge.requiredProgress() <= previousSourceTarget) {
                throw new ChallengeConfigurationException("Repeated progress source must become harder at "
                        + challenge.id());
            }
            previousTier = challenge.tier().ordinal();
            previousExperience = challenge.experienceReward();
            previousBank = challenge.bankRewardOrZero();
        }
    }
}
