/*
 * Synchronous team event with no fields of its own; callers put any details into the metadata map.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamBountyCompleteEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamBountyCompleteEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method on the event class when registering listeners, so it must
     * stay static.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
