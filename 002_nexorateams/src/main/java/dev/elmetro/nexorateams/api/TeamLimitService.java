/*
 * Asynchronous resolution of a team's numeric caps per LimitType, one at a time or as a full map,
 * with invalidate as a separate team-wide call.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.LimitType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface TeamLimitService {
    CompletionStage<Integer> resolve(UUID teamId, LimitType limitType);

    CompletionStage<Map<LimitType, Integer>> resolveAll(UUID teamId);

    CompletionStage<Void> invalidate(UUID teamId);
}
