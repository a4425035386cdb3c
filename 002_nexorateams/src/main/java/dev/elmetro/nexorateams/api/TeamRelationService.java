/*
 * Two-step relation flow: an actor requests a RelationType toward another team, a later respond
 * accepts or rejects by request id, and relationships maps team ids to types.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.RelationType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface TeamRelationService {
    CompletionStage<Void> request(UUID actorId, UUID otherTeamId, RelationType relationType);

    CompletionStage<Void> respond(UUID actorId, UUID requestId, boolean accept);

    CompletionStage<Map<UUID, RelationType>> relationships(UUID teamId);
}
