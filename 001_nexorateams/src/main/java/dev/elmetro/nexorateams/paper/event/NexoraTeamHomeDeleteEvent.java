/*
 * Synchronous team event with no extra fields; any details are passed through the inherited
 * metadata map.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamHomeDeleteEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamHomeDeleteEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Must stay static and return the same list as getHandlers so listener registration and
     * dispatch agree.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
