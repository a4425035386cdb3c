/*
 * Asynchronous read-only lookups of a team by id, by name or by one of its players, each
 * completing with an Optional, plus paged member and team listings driven by page and pageSize.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.MemberView;
import dev.elmetro.nexorateams.api.model.TeamView;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Read-only team queries.
 */
public interface TeamQueryService {
    CompletionStage<Optional<TeamView>> findTeam(UUID teamId);

    CompletionStage<Optional<TeamView>> findTeamByName(String name);

    CompletionStage<Optional<TeamView>> findPlayerTeam(UUID playerId);

    CompletionStage<List<MemberView>> members(UUID teamId, int page, int pageSize);

    CompletionStage<List<TeamView>> browse(int page, int pageSize);
}
