/*
 * Concrete synchronous team event that adds no data beyond the inherited team id, actor id and
 * metadata.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraHeartChangeEvent extends NexoraTeamEvent {

    /**
     * One static handler list per event class; getHandlers and getHandlerList must return this
     * same instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraHeartChangeEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
