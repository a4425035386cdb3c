/*
 * Team event base extended with a cancellation flag; it implements Bukkit's Cancellable, so
 * listeners can mark the action cancelled.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.Cancellable;

public abstract class CancellableNexoraTeamEvent extends NexoraTeamEvent implements Cancellable {

    /**
     * Defaults to false on construction and changes only through setCancelled.
     */
    private boolean cancelled;

    protected CancellableNexoraTeamEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
