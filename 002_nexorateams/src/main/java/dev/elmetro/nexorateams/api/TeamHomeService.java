/*
 * Asynchronous home management addressed by the acting player's id and a home name instead of a
 * team id; lookups complete with an Optional, so a missing home need not be an error.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.TeamLocationView;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface TeamHomeService {
    CompletionStage<TeamLocationView> createHome(UUID actorId, String name, TeamLocationView location);

    CompletionStage<Void> deleteHome(UUID actorId, String name);

    CompletionStage<Optional<TeamLocationView>> findHome(UUID actorId, String name);

    CompletionStage<List<TeamLocationView>> listHomes(UUID actorId);
}
