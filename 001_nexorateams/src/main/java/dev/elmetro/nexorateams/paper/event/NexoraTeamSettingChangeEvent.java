/*
 * Concrete team event adding no data; any details of the change are placed in the inherited
 * metadata map.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamSettingChangeEvent extends NexoraTeamEvent {

    /**
     * Handler list held once per event class, so every fired instance reaches the same listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamSettingChangeEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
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
