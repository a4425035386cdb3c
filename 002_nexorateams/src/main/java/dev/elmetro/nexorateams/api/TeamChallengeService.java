package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.ChallengeDefinition;
import dev.elmetro.nexorateams.api.model.ChallengeProgressView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Challenge queries and external integration points.
 */
public interface TeamChallengeService {
    /** Lists challenge definitions. */
    List<ChallengeDefinition> definitions();

    /** Lists challenge progress for the given player. */
    CompletionStage<List<ChallengeProgressView>> progress(UUID playerId);

    /**
     * Registers a heart provider by its {@link dev.elmetro.nexorateams.api.integration.HeartProvider#providerName()}.
     */
    void registerVerifiedLifestealProvider(String providerName);

    /**
     * Counterpart of registerVerifiedLifestealProvider. It takes the same name, which matches
     * HeartProvider.providerName(), so the names must agree exactly.
     */
    void unregisterVerifiedLifestealProvider(String providerName);

    /** Reports verified lifesteal hearts gained as challenge progress. */
    CompletionStage<Void> reportVerifiedLifestealHearts(
        UUID playerId,
        UUID healEventId,
        long providerHearts,
        String providerName,
        String contentHash);
}
