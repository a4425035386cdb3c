/*
 * Team event that adds no state of its own, carrying only the inherited ids and metadata map.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamWarpCreateEvent extends NexoraTeamEvent {

    /**
     * Each event class keeps a separate static handler list so listeners receive only this event
     * type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamWarpCreateEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
