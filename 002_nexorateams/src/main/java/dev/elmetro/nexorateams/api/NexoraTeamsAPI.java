/*
 * Single entry point handing out every team service, so callers keep one root object and reach
 * banking, roles, homes and challenges through it.
 */
package dev.elmetro.nexorateams.api;

/**
 * Versioned service root exposing the team services.
 */
public interface NexoraTeamsAPI {
    String version();

    TeamService teams();

    TeamQueryService queries();

    TeamBankService bank();

    TeamRelationService relations();

    TeamHomeService homes();

    TeamWarpService warps();

    TeamRoleService roles();

    TeamLimitService limits();

    TeamChallengeService challenges();
}
