/*
 * Concrete non-cancellable team event carrying only the inherited ids and an immutable metadata
 * copy.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamJoinEvent extends NexoraTeamEvent {

    /**
     * Static list of listeners for this event type, shared by every instance the code fires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamJoinEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
