/*
 * Warp counterpart of the home contract with the same shape: calls keyed by the acting player and
 * a warp name, lookups completing with an Optional, creation returning a TeamLocationView.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.TeamLocationView;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface TeamWarpService {
    CompletionStage<TeamLocationView> createWarp(UUID actorId, String name, TeamLocationView location);

    CompletionStage<Void> deleteWarp(UUID actorId, String name);

    CompletionStage<Optional<TeamLocationView>> findWarp(UUID actorId, String name);

    CompletionStage<List<TeamLocationView>> listWarps(UUID actorId);
}
