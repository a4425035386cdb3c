/*
 * Caches each player's team snapshot and each team's snapshot in memory. Asynchronous lookups
 * through the service fill it, and callers also write to it through update, remove and
 * invalidateTeam. Every write runs under the cache's own monitor, and listeners are called while
 * that monitor is held. A per-player token in resolvingPlayers lets a write or an eviction cancel
 * a lookup that is still running, so its late result is dropped.
 */
package dev.elmetro.nexorateams.paper.runtime;

import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public final class RuntimeCache {
    private final NexoraService service;
    private final Map<UUID, TeamView> playerTeams = new ConcurrentHashMap<>();
    private final Map<UUID, TeamView> teams = new ConcurrentHashMap<>();
    /**
     * Players whose team state is known, including players known to have no team; playerTeams
     * alone cannot tell that apart from a player not looked up yet.
     */
    private final Map<UUID, Boolean> resolvedPlayers = new ConcurrentHashMap<>();
    /**
     * Maps a player to the token of the one lookup allowed to write its result; removing the entry
     * cancels that lookup.
     */
    private final Map<UUID, Long> resolvingPlayers = new ConcurrentHashMap<>();
    private final AtomicLong refreshSequence = new AtomicLong();
    private final Set<ChangeListener> changeListeners = new CopyOnWriteArraySet<>();

    public RuntimeCache(NexoraService service) {
        this.service = service;
    }

    public void refreshPlayer(UUID playerId) {
        long refreshToken = refreshSequence.incrementAndGet();
        // At most one lookup per player is pending; a second call made meanwhile returns at once
        // and only uses up a token.
        if (resolvingPlayers.putIfAbsent(playerId, refreshToken) != null) return;
        service.findPlayerTeam(playerId).whenComplete((team, error) -> {
            // The check and the write hold the cache's lock, as remove, invalidateTeam and update
            // do, so an eviction cannot fall between them.
            synchronized (this) {
                try {
                    // A mismatch means update, remove or invalidateTeam cleared the entry, or a
                    // newer lookup now owns it, so this result is thrown away.
                    if (!Long.valueOf(refreshToken).equals(resolvingPlayers.get(playerId))) return;
                    // A failed lookup leaves the cache unchanged; the finally block still frees
                    // the slot so a later refresh can retry.
                    if (error != null) return;
                    if (team.isPresent()) updateResolved(playerId, team.orElseThrow());
                    else {
                        playerTeams.remove(playerId);
                        resolvedPlayers.put(playerId, Boolean.TRUE);
                        notifyPlayerChanged(playerId);
                    }
                } finally {
                    // The two-argument remove frees the slot only while it still holds this token,
                    // never a newer lookup's.
                    resolvingPlayers.remove(playerId, refreshToken);
                }
            }
        });
    }

    public synchronized void update(UUID playerId, TeamView team) {
        updateResolved(playerId, team);
    }

    public synchronized void remove(UUID playerId) {
        playerTeams.remove(playerId);
        resolvedPlayers.remove(playerId);
        resolvingPlayers.remove(playerId);
        notifyPlayerChanged(playerId);
    }

    /**
     * Evicts every cached player whose team has this id and cancels their pending lookups, so they
     * read as unresolved until refreshed; listeners get one immutable set of those players.
     */
    public synchronized void invalidateTeam(UUID teamId) {
        teams.remove(teamId);
        Set<UUID> affected = ConcurrentHashMap.newKeySet();

        playerTeams.forEach((playerId, team) -> {
            if (team.id().equals(teamId)) affected.add(playerId);
        });
        affected.forEach(playerTeams::remove);
        affected.forEach(resolvedPlayers::remove);
        affected.forEach(resolvingPlayers::remove);
        changeListeners.forEach(listener -> listener.onTeamInvalidated(teamId, Set.copyOf(affected)));
    }

    public Optional<TeamView> playerTeam(UUID playerId) {
        return Optional.ofNullable(playerTeams.get(playerId));
    }

    public boolean playerResolved(UUID playerId) {
        return resolvedPlayers.containsKey(playerId);
    }

    public Optional<TeamView> team(UUID teamId) {
        return Optional.ofNullable(teams.get(teamId));
    }

    public int playerEntries() {
        return playerTeams.size();
    }

    public int teamEntries() {
        return teams.size();
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    private void updateResolved(UUID playerId, TeamView team) {
        TeamView previous = teams.put(team.id(), team);
        playerTeams.put(playerId, team);
        resolvedPlayers.put(playerId, Boolean.TRUE);
        resolvingPlayers.remove(playerId);
        Set<UUID> affected = ConcurrentHashMap.newKeySet();
        affected.add(playerId);

        // When the team snapshot changed, propagate it to every cached member of that team.
        if (previous != null && !previous.equals(team)) {
            // Example: A and B are cached with team T; a refresh for A returns a changed T, so B's
            // entry is replaced as well and both are notified. When a team is seen for the first
            // time, only this player is updated.
            playerTeams.forEach((memberId, cached) -> {
                if (!cached.id().equals(team.id())) return;
                playerTeams.put(memberId, team);
                affected.add(memberId);
            });
        }
        // Listeners fire only after every map is written.
        affected.forEach(this::notifyPlayerChanged);
    }

    private void notifyPlayerChanged(UUID playerId) {
        changeListeners.forEach(listener -> listener.onPlayerChanged(playerId));
    }

    public interface ChangeListener {
        void onPlayerChanged(UUID playerId);

        default void onTeamInvalidated(UUID teamId, Set<UUID> affectedPlayerIds) {
            affectedPlayerIds.forEach(this::onPlayerChanged);
        }
    }
}
