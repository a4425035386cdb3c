/*
 * Core team lifecycle as asynchronous calls: founding with a name, tag and recruitment mode,
 * inviting and accepting, leaving by player id alone, and archiving, which also takes a
 * confirmation phrase.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.RecruitmentMode;
import dev.elmetro.nexorateams.api.model.TeamView;

import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Core team operations.
 */
public interface TeamService {
    CompletionStage<TeamView> create(UUID founderId, String name, String tag, RecruitmentMode recruitment);

    CompletionStage<Void> invite(UUID inviterId, UUID invitedId);

    CompletionStage<Void> acceptInvite(UUID playerId, UUID teamId);

    CompletionStage<Void> leave(UUID playerId);

    CompletionStage<Void> archive(UUID actorId, UUID teamId, String confirmationPhrase);
}
