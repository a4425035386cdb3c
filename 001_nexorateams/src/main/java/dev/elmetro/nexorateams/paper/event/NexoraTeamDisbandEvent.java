/*
 * Non-cancellable team event holding only the inherited team id, actor id and immutable metadata
 * copy.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamDisbandEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamDisbandEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor Bukkit uses to find this event's handler list when listeners are registered.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
