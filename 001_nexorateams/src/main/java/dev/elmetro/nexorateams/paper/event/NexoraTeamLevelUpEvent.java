/*
 * Non-cancellable team event holding the inherited team id, actor id and immutable metadata,
 * nothing more.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class NexoraTeamLevelUpEvent extends NexoraTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public NexoraTeamLevelUpEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        super(teamId, actorId, metadata);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor required by Bukkit on each event class to locate its handler list.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
