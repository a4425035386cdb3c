/*
 * Asynchronous role management: list a team's roles, create one from name, weight and permissions,
 * assign one to a player, or delete it; every change takes the acting player's id.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.RoleView;
import dev.elmetro.nexorateams.api.model.TeamRolePermission;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface TeamRoleService {
    CompletionStage<List<RoleView>> roles(UUID teamId);

    CompletionStage<RoleView> create(UUID actorId, String name, int weight, Set<TeamRolePermission> permissions);

    CompletionStage<Void> assign(UUID actorId, UUID targetPlayerId, UUID roleId);

    CompletionStage<Void> delete(UUID actorId, UUID roleId);
}
