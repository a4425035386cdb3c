/*
 * Team event with no fields of its own, relying on the inherited team id, actor id and metadata.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamKickEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamKickEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static handler-list lookup that Bukkit calls on the class when registering listeners for
     * this event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
