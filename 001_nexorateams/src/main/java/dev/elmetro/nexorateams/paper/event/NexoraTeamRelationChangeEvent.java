/*
 * Concrete team event with no fields of its own; the team id, actor id and metadata come from the
 * base.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamRelationChangeEvent extends NexoraTeamEvent {

    /**
     * Static list of registered listeners for this event class, separate from every other team
     * event's list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamRelationChangeEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
