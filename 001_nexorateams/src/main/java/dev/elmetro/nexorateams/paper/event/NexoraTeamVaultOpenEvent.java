/*
 * Concrete synchronous team event with no fields beyond the inherited team id, actor id and
 * metadata.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamVaultOpenEvent extends NexoraTeamEvent {

    /**
     * Static handler list owned by this class, shared across instances and exposed through both
     * accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamVaultOpenEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
