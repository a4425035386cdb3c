/*
 * Concrete synchronous team event that only forwards its team id, actor id and metadata to the
 * base.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamLeaveEvent extends NexoraTeamEvent {

    /**
     * Handler list owned by this class alone, returned from both the instance and static
     * accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamLeaveEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
