/*
 * Cancellable team event carrying only the inherited ids, metadata and cancellation flag, with its
 * own handler list.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamPreCreateEvent extends CancellableNexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamPreCreateEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit calls this static method on the class to register listeners, so it must not become an
     * instance method.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
