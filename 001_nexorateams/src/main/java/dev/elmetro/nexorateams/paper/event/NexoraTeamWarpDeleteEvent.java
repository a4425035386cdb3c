/*
 * Concrete non-cancellable team event passing its team id, actor id and metadata straight to the
 * base.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamWarpDeleteEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamWarpDeleteEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor Bukkit requires on the class to find this event's handler list during
     * listener registration.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
