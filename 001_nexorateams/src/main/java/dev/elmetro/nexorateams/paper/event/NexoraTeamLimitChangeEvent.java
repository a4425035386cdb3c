/*
 * Concrete team event whose data lives entirely in the inherited ids and metadata map.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamLimitChangeEvent extends NexoraTeamEvent {

    /**
     * One handler list per event class, so listeners for this event do not receive other team
     * events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamLimitChangeEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
