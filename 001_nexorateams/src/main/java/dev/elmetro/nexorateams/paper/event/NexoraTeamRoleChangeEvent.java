/*
 * Synchronous, non-cancellable team event that carries only the inherited team id, actor id and
 * metadata.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamRoleChangeEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamRoleChangeEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor Bukkit expects on each event class, returning the same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
