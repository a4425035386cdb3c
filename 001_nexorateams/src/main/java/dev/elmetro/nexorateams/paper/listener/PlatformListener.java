/*
 * Keeps team-related player state in sync and stops teammates from hurting each other, including
 * through indirect damage. Join and quit events refresh or drop RuntimeCache entries and chat
 * channel state. Damage handlers find the responsible player from the damager, from pets,
 * projectiles, TNT and effect clouds, or from short-lived attributions. Those attributions are
 * recorded when someone hits or places an end crystal or right-clicks a bed or respawn anchor.
 * protect then checks cached teams and a per-team PvP flag loaded lazily from NexoraService. Chat
 * in a team channel is cancelled and resent on the main thread.
 */
package dev.elmetro.nexorateams.paper.listener;

import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.pvp.TeamPvpPolicy;
import dev.elmetro.nexorateams.core.text.SmallCapsFormatter;
import dev.elmetro.nexorateams.paper.chat.TeamChatManager;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;

public final class PlatformListener implements Listener {
    /**
     * Attributions live for one second after being recorded, so only damage soon after the
     * triggering action is tied to a player.
     */
    private static final long ATTRIBUTION_MILLIS = 1_000L;
    /**
     * Sixteen blocks squared (256), so range checks can compare distanceSquared without a square
     * root.
     */
    private static final double EXPLOSION_ATTRIBUTION_RADIUS_SQUARED = 16.0D * 16.0D;
    private final JavaPlugin plugin;
    private final RuntimeCache cache;
    private final NexoraService service;
    private final TeamChatManager chats;
    /**
     * Cached PvP flag per team id; concurrent maps because asynchronous service callbacks write
     * while the main thread reads.
     */
    private final Map<UUID, Boolean> teamPvp = new ConcurrentHashMap<>();
    /**
     * Last player who hit or placed each end crystal, keyed by entity id.
     */
    private final Map<UUID, Attribution> entityAttribution = new ConcurrentHashMap<>();
    /**
     * Last player who right-clicked each bed or respawn anchor, keyed by world and block
     * coordinates, so repeated clicks on the same block overwrite.
     */
    private final Map<BlockKey, Attribution> blockAttribution = new ConcurrentHashMap<>();

    public PlatformListener(final JavaPlugin plugin, final RuntimeCache cache,
                            final NexoraService service, final TeamChatManager chats) {
        this.plugin = plugin;
        this.cache = cache;
        this.service = service;
        this.chats = chats;
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        cache.refreshPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        chats.clear(event.getPlayer().getUniqueId());
        // Dropping the cached team on quit means a rejoin starts unresolved until onJoin's refresh
        // reloads it.
        cache.remove(event.getPlayer().getUniqueId());
    }

    /**
     * LOWEST priority records the crystal's hitter before the damage handlers run, so the
     * crystal's later explosion can be traced back.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void rememberCrystalDamage(final EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof final EnderCrystal crystal) {
            final Player player = responsible(event.getDamager());
            if (player != null) remember(crystal.getUniqueId(), Attribution.of(player, crystal.getLocation()));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void rememberPlacedExplosive(final EntityPlaceEvent event) {
        if (event.getEntity() instanceof EnderCrystal) {
            remember(event.getEntity().getUniqueId(),
                    Attribution.of(event.getPlayer(), event.getEntity().getLocation()));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void rememberBedOrAnchor(final PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        final Material type = event.getClickedBlock().getType();
        // Any material whose name ends in _BED covers every bed colour; the click is recorded
        // before the bed or anchor explodes.
        if (type.name().endsWith("_BED") || type == Material.RESPAWN_ANCHOR) {
            blockAttribution.put(BlockKey.of(event.getClickedBlock().getLocation()),
                    Attribution.of(event.getPlayer(), event.getClickedBlock().getLocation()));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTeamDamage(final EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof final Player victim)) return;
        Player attacker = responsible(event.getDamager());
        // responsible already tried this attribution against the crystal's position; here it is
        // retried against the victim's position, still within one second and 16 blocks.
        if (attacker == null && event.getDamager() instanceof final EnderCrystal crystal) {
            attacker = valid(entityAttribution.get(crystal.getUniqueId()), victim.getLocation());
        }
        protect(event, victim, attacker);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAttributedBlockExplosion(final EntityDamageEvent event) {
        if (!(event.getEntity() instanceof final Player victim)) return;
        if (event instanceof EntityDamageByEntityEvent) return; // already handled above
        if (event.getCause() != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                && event.getCause() != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) return;
        // Block explosions carry no damager, so the nearest unexpired bed or anchor click within
        // 16 blocks of the victim stands in as the attacker.
        final Player attacker = nearestRecent(blockAttribution, victim.getLocation());
        if (attacker != null) protect(event, victim, attacker);
    }

    private void protect(final EntityDamageEvent event, final Player victim, final Player attacker) {
        // Without an attacker, or when players hurt themselves, damage is left untouched.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;
        final boolean bypass = attacker.hasPermission("nexorateams.admin.bypass.teampvp");
        if (bypass) return;
        if (!cache.playerResolved(attacker.getUniqueId()) || !cache.playerResolved(victim.getUniqueId())) {
            // Unresolved team state cancels the damage until both players are loaded.
            event.setCancelled(true);
            event.setDamage(0D);
            // Both players are refreshed so a later hit can be judged once their teams load.
            cache.refreshPlayer(attacker.getUniqueId());
            cache.refreshPlayer(victim.getUniqueId());
            return;
        }
        final Optional<TeamView> attackerTeam = cache.playerTeam(attacker.getUniqueId());
        final Optional<TeamView> victimTeam = cache.playerTeam(victim.getUniqueId());
        // Damage is only policed when both players have teams.
        if (attackerTeam.isEmpty() || victimTeam.isEmpty()) return;
        final boolean sameTeam = attackerTeam.get().id().equals(victimTeam.get().id());
        // The PvP flag comes from the attacker's team, which is also the victim's whenever
        // sameTeam holds.
        final UUID teamId = attackerTeam.get().id();
        Boolean enabled = teamPvp.get(teamId);
        // On a cache miss, false is stored at once so repeated hits do not each start a service
        // query, and this hit is judged with PvP off; the asynchronous answer then replaces it.
        if (enabled == null) {
            teamPvp.put(teamId, false);
            service.teamPvp(teamId).thenAccept(value -> teamPvp.put(teamId, value));
            enabled = false;
        }
        if (TeamPvpPolicy.blocks(true, sameTeam, enabled, bypass)) {
            event.setCancelled(true);
            event.setDamage(0D);
            attacker.sendActionBar(Component.text(
                    SmallCapsFormatter.format("Team PvP is disabled"),
                    TextColor.color(0xFF335F)));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncChat(final AsyncChatEvent event) {
        // Players with no team chat channel chat publicly as usual.
        final TeamChatManager.Channel channel = chats.channel(event.getPlayer().getUniqueId());
        if (channel == null) return;
        // The public message is cancelled and the captured message is sent to the channel from a
        // main-thread task, because this event can fire asynchronously.
        event.setCancelled(true);
        final Component message = event.message();
        Bukkit.getScheduler().runTask(plugin, () -> chats.send(event.getPlayer(), channel, message));
    }

    /**
     * The previous value stays in effect until the service answers.
     */
    public void refreshTeamPvp(final UUID teamId) {
        service.teamPvp(teamId).thenAccept(value -> teamPvp.put(teamId, value));
    }

    /**
     * Friendly fire shares the team PvP flag, so it reloads the same value.
     */
    public void refreshFriendlyFire(final UUID teamId) {
        refreshTeamPvp(teamId);
    }

    /**
     * Tries, in order: a direct player, a projectile's shooter, a tamed animal's owner, a TNT
     * source, an effect cloud's source, and finally any unexpired attribution for this entity,
     * checked against its current position.
     */
    private Player responsible(final Entity entity) {
        if (entity instanceof final Player player) return player;
        if (entity instanceof final Projectile projectile) {
            final Player shooter = player(projectile.getShooter());
            if (shooter != null) return shooter;
        }
        if (entity instanceof final Tameable tameable && tameable.getOwner() instanceof final Player player) return player;
        if (entity instanceof final TNTPrimed tnt) {
            final Player source = entityPlayer(tnt.getSource());
            if (source != null) return source;
        }
        if (entity instanceof final AreaEffectCloud cloud) {
            final Player source = player(cloud.getSource());
            if (source != null) return source;
        }
        return valid(entityAttribution.get(entity.getUniqueId()), entity.getLocation());
    }

    private void remember(final UUID entityId, final Attribution attribution) {
        // Expired entity attributions are pruned on every record.
        pruneExpired(entityAttribution);
        entityAttribution.put(entityId, attribution);
    }

    private static Player player(final ProjectileSource source) {
        if (source instanceof final Player player) return player;
        if (source instanceof final Tameable tameable && tameable.getOwner() instanceof final Player player) return player;
        return null;
    }

    /**
     * A TNT source that is itself a projectile is followed one step further to its shooter, e.g. a
     * flaming arrow that lit the TNT.
     */
    private static Player entityPlayer(final Entity source) {
        if (source instanceof final Player player) return player;
        if (source instanceof final Tameable tameable && tameable.getOwner() instanceof final Player player) return player;
        if (source instanceof final Projectile projectile) return player(projectile.getShooter());
        return null;
    }

    private static Player valid(final Attribution value, final Location near) {
        // Rejects a missing or expired entry, one from another world or one farther than 16
        // blocks; an accepted entry still yields null if that player is offline.
        if (value == null || value.expiresAt < System.currentTimeMillis()) return null;
        if (!value.location.getWorld().equals(near.getWorld())) return null;
        if (value.location.distanceSquared(near) > EXPLOSION_ATTRIBUTION_RADIUS_SQUARED) return null;
        return Bukkit.getPlayer(value.playerId);
    }

    private static Player nearestRecent(final Map<BlockKey, Attribution> values, final Location location) {
        // Block attributions are pruned only here, on each explosion lookup.
        pruneExpired(values);
        Player best = null;
        double distance = EXPLOSION_ATTRIBUTION_RADIUS_SQUARED;
        // Starting at the radius limit means only entries within 16 blocks compete; on equal
        // distance the entry iterated later wins.
        for (final Attribution value : values.values()) {
            if (!value.location.getWorld().equals(location.getWorld())) continue;
            final double candidate = value.location.distanceSquared(location);
            if (candidate <= distance) {
                distance = candidate;
                best = Bukkit.getPlayer(value.playerId);
            }
        }
        return best;
    }

    private static void pruneExpired(final Map<?, Attribution> values) {
        final long now = System.currentTimeMillis();
        values.values().removeIf(value -> value.expiresAt < now);
    }

    private record Attribution(UUID playerId, Location location, long expiresAt) {
        static Attribution of(final Player player, final Location location) {
            // Cloning keeps the recorded position fixed if the caller's Location object changes
            // later; expiry is the current time plus one second.
            return new Attribution(player.getUniqueId(), location.clone(), System.currentTimeMillis() + ATTRIBUTION_MILLIS);
        }
    }

    private record BlockKey(UUID worldId, int x, int y, int z) {
        static BlockKey of(final Location value) {
            // Block coordinates are floored, so every point inside one block maps to the same key.
            return new BlockKey(value.getWorld().getUID(), value.getBlockX(), value.getBlockY(), value.getBlockZ());
        }
    }
}
