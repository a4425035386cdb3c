/*
 * Shared base for the team events: it stores a team id, an actor id and an immutable metadata map,
 * and marks each event synchronous.
 */
package dev.elmetro.nexorateams.paper.event;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.Event;

public abstract class NexoraTeamEvent extends Event {

    private final UUID teamId;
    private final UUID actorId;
    private final Map<String, Object> metadata;

    protected NexoraTeamEvent(UUID teamId, UUID actorId, Map<String, Object> metadata) {
        // Passing false marks the event synchronous, so it is expected to be fired from the main
        // server thread.
        super(false);
        this.teamId = teamId;
        this.actorId = actorId;
        // Map.copyOf stores an unmodifiable snapshot; later changes to the caller's map are not
        // seen, and a null map, key or value throws NullPointerException.
        this.metadata = Map.copyOf(metadata);
    }

    public UUID teamId() {
        return teamId;
    }

    public UUID actorId() {
        return actorId;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }
}
