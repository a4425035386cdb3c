/*
 * Cancellable team event with no fields beyond the inherited team id, actor id, metadata and
 * cancellation flag.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamPreDisbandEvent extends CancellableNexoraTeamEvent {

    /**
     * Static handler list for this class only; the cancellable base declares none, so each
     * subclass supplies its own.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamPreDisbandEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
