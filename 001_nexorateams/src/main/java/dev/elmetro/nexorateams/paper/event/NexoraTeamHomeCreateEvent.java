/*
 * Concrete team event that adds nothing beyond the inherited team id, actor id and metadata map.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamHomeCreateEvent extends NexoraTeamEvent {

    /**
     * Each event class keeps its own static handler list rather than sharing the base class's.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamHomeCreateEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
