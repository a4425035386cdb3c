/*
 * Forwards server and team events to the tab prefix manager. On join, the player's list name is
 * recorded when update-on-join is on, and a quit always undoes the manager's changes for that
 * player. Each team membership or setting event asks the manager to re-resolve that team's online
 * members, as the update flags allow.
 */
package dev.elmetro.nexorateams.paper.tab;

import dev.elmetro.nexorateams.paper.event.NexoraTeamCreateEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamDisbandEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamJoinEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamKickEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamLeaveEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamSettingChangeEvent;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TabPrefixListener implements Listener {
    private final TabPrefixManager manager;

    public TabPrefixListener(TabPrefixManager manager) {
        this.manager = manager;
    }

    /**
     * MONITOR runs after handlers at every other priority, so the recorded list name is the one
     * they left.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (manager.settings().updateOnJoin()) manager.prepareJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // No settings check here, so state applied under earlier settings is still undone.
        manager.handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onCreate(NexoraTeamCreateEvent event) {
        membershipChanged(event.teamId());
    }

    @EventHandler
    public void onDisband(NexoraTeamDisbandEvent event) {
        membershipChanged(event.teamId());
    }

    @EventHandler
    public void onJoinTeam(NexoraTeamJoinEvent event) {
        membershipChanged(event.teamId());
    }

    @EventHandler
    public void onLeaveTeam(NexoraTeamLeaveEvent event) {
        membershipChanged(event.teamId());
    }

    @EventHandler
    public void onKick(NexoraTeamKickEvent event) {
        membershipChanged(event.teamId());
    }

    @EventHandler
    public void onSettingChange(NexoraTeamSettingChangeEvent event) {
        // Any setting change triggers the refresh when either the color or the name flag is on.
        if (manager.settings().updateOnColorChange() || manager.settings().updateOnNameChange()) {
            manager.refreshTeam(event.teamId());
        }
    }

    /**
     * Shared by create, disband, join, leave and kick; refreshTeam only re-resolves online players
     * whose cached team already has this id.
     */
    private void membershipChanged(UUID teamId) {
        if (manager.settings().updateOnTeamChange()) manager.refreshTeam(teamId);
    }
}
