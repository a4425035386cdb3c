/*
 * Tracks bounties being completed; begin returns false while an id is already in progress, and
 * finish frees it.
 */
package dev.elmetro.nexorateams.core.bounty;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BountyCompletionGate {
    private final Set<UUID> processing = ConcurrentHashMap.newKeySet();
    public boolean begin(UUID bountyId) {
        return processing.add(bountyId);
    }
    public void finish(UUID bountyId) {
        processing.remove(bountyId);
    }
}
