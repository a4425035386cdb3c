/*
 * Concrete team event carrying only the inherited ids and metadata; unlike its pre-event
 * counterpart it cannot be cancelled.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamCreateEvent extends NexoraTeamEvent {

    /**
     * Static handler list for this class, returned by both the instance and the static accessor.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamCreateEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
