/*
 * Adapts the internal challenge manager to the public TeamChallengeService API. Player-based calls
 * first resolve the player's team through NexoraService, then hand the team id to ChallengeManager
 * as chained CompletionStages. A player without a team makes the stage fail with ServiceException.
 * Internal definitions are copied into the API record by enum name, so the API enums must share
 * constant names with the internal ones.
 */
package dev.elmetro.nexorateams.paper.challenge;

import dev.elmetro.nexorateams.api.TeamChallengeService;
import dev.elmetro.nexorateams.api.model.ChallengeAntiFarmingPolicy;
import dev.elmetro.nexorateams.api.model.ChallengePrerequisitePolicy;
import dev.elmetro.nexorateams.api.model.ChallengeProgressSource;
import dev.elmetro.nexorateams.api.model.ChallengeProgressView;
import dev.elmetro.nexorateams.api.model.ChallengeTier;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public final class PublicChallengeService implements TeamChallengeService {
    private final ChallengeManager manager;
    private final NexoraService service;
    public PublicChallengeService(final ChallengeManager manager, final NexoraService service) {
        this.manager = manager;
        this.service = service;
    }
    @Override
    public List<dev.elmetro.nexorateams.api.model.ChallengeDefinition> definitions() {
        return manager.definitions().stream().map(PublicChallengeService::definition).toList();
    }
    @Override
    public CompletionStage<List<ChallengeProgressView>> progress(final UUID playerId) {
        // A challenge counts as completed when its state is COMPLETED or CLAIMED, and as claimed
        // only when it is CLAIMED; a null completedAt becomes an empty Optional.
        return teamOf(playerId).thenCompose(manager::snapshot).thenApply(values -> values.stream()
                .map(value -> new ChallengeProgressView(
                        definition(value.definition()), value.progress(), value.state().equals("COMPLETED") || value.state().equals("CLAIMED"),
                        value.state().equals("CLAIMED"), Optional.ofNullable(value.completedAt())))
                .toList());
    }
    @Override
    public void registerVerifiedLifestealProvider(final String providerId) {
        manager.registerVerifiedLifestealProvider(providerId);
    }
    @Override
    public void unregisterVerifiedLifestealProvider(final String providerId) {
        manager.unregisterVerifiedLifestealProvider(providerId);
    }
    @Override
    public CompletionStage<Void> reportVerifiedLifestealHearts(final UUID playerId, final UUID healEventId, final long providerHearts,
                                                               final String providerName, final String contentHash) {
        // Passes the heal event id as text, along with the team, player, heart count and provider
        // name. The manager's result is dropped, so callers only see completion or failure.
        return teamOf(playerId).thenCompose(teamId -> manager.recordVerifiedLifestealHearts(
                teamId, playerId, providerHearts, providerName, healEventId.toString())).thenApply(ignored -> null);
    }
    private CompletionStage<UUID> teamOf(final UUID playerId) {
        return service.findPlayerTeam(playerId).thenApply(team -> team.map(TeamView::id)
                .orElseThrow(() -> new NexoraService.ServiceException("You are not in a team")));
    }
    /**
     * A zero bank reward and the integration "NONE" become empty Optionals. The anti-farming text
     * is matched with valueOf, so a policy name with no API constant throws
     * IllegalArgumentException here rather than at load.
     */
    private static dev.elmetro.nexorateams.api.model.ChallengeDefinition definition(final ChallengeDefinition value) {
        return new dev.elmetro.nexorateams.api.model.ChallengeDefinition(
                value.id(), value.displayName(), value.description(), ChallengeTier.valueOf(value.tier().name()),
                value.requiredProgress(), value.xpReward(), value.bankReward().signum() == 0 ? Optional.empty() : Optional.of(value.bankReward()),
                value.requiredIntegration().equals("NONE") ? Optional.empty() : Optional.of(value.requiredIntegration()), value.repeatable(),
                value.enabled(), ChallengeProgressSource.valueOf(value.progressSource().name()),
                ChallengeAntiFarmingPolicy.valueOf(value.antiFarmingPolicy()), value.unlockLevel(),
                ChallengePrerequisitePolicy.valueOf(value.prerequisitePolicy().name()));
    }
}
