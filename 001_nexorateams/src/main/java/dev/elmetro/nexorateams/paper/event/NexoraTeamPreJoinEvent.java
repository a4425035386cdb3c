/*
 * Cancellable team event that adds nothing beyond the inherited ids, metadata and cancellation
 * flag.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamPreJoinEvent extends CancellableNexoraTeamEvent {

    /**
     * This class's own static handler list, shared by all instances and returned from both
     * accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamPreJoinEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
