/*
 * Concrete team event whose details travel only in the inherited team id, actor id and metadata
 * map.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamBankTransactionEvent extends NexoraTeamEvent {

    /**
     * Handler list shared by every instance of this event class, so listeners registered once
     * receive all of them.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamBankTransactionEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
