/*
 * Non-cancellable team event holding only the inherited ids and the immutable metadata copy.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamVaultCommitEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamVaultCommitEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static lookup used by Bukkit's listener registration; it must return the same instance as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
