/*
 * Runs delayed team home and warp teleports. home and warp look up the player's team, check the
 * role permission and fetch the location asynchronously, then return to the main thread through
 * sync and call begin. begin checks the request, stores one Pending entry per player and starts
 * either a repeating title countdown for homes or a single delayed task for warps. Both paths end
 * in loadAndTeleport, which loads the chunk, checks safety, charges, teleports, sets the cooldown
 * and records challenge progress. The listeners cancel the entry on movement, damage, attacks,
 * teleports, world changes, death or quit, and later steps act only while the map still holds the
 * same Pending object.
 */
package dev.elmetro.nexorateams.paper.teleport;

import dev.elmetro.nexorateams.api.model.TeamLocationView;
import dev.elmetro.nexorateams.api.model.TeamRolePermission;
import dev.elmetro.nexorateams.core.teleport.HomeTeleportPolicy;
import dev.elmetro.nexorateams.paper.challenge.ChallengeManager;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.integration.EconomyBridge;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.notification.TeamTitleService;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Must be registered as a listener for the cancel rules to work, and closed on shutdown so no
 * countdown task outlives it.
 */
public final class TeleportManager implements Listener, AutoCloseable {
    private static final String ROOT = "team-home.teleport.";
    private final JavaPlugin plugin;
    private final NexoraService service;
    private final MessageService messages;
    private final ConfigManager configs;
    private final Optional<EconomyBridge> economy;
    private final ChallengeManager challenges;
    private final TeamTitleService titles;
    /**
     * At most one in-flight teleport per player UUID, and the stored instance doubles as a token.
     * Tasks compare it by identity, so a cancelled or replaced entry makes them stop.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Keyed by "playerUUID:locationId" and holding the epoch millisecond when that location may be
     * used again, so cooldowns are per player and per location.
     */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public TeleportManager(JavaPlugin plugin, NexoraService service, MessageService messages, ConfigManager configs, Optional<EconomyBridge> economy, ChallengeManager challenges, TeamTitleService titles) {
        this.plugin = plugin; this.service = service; this.messages = messages; this.configs = configs; this.economy = economy; this.challenges = challenges; this.titles = titles;
    }

    /**
     * The team lookup, permission check and home lookup are chained. A missing team or a denied
     * role becomes a failed future whose message is shown to the player. The callback can run on
     * any thread, so sync moves it to the main thread before any Bukkit call.
     */
    public void home(Player player, String name) {
        service.findPlayerTeam(player.getUniqueId()).thenCompose(team -> team.map(value -> service.can(player.getUniqueId(), TeamRolePermission.USE_HOMES)
                .thenCompose(allowed -> allowed ? service.findHome(value.id(), name) : CompletableFuture.failedFuture(new NexoraService.ServiceException("Your role cannot use homes"))))
                .orElseGet(() -> CompletableFuture.failedFuture(new NexoraService.ServiceException("You are not in a team"))))
                .whenComplete((location, error) -> sync(player, () -> {
                    // Failures from thenCompose arrive wrapped, so root unwraps them to show the
                    // ServiceException text rather than the wrapper's.
                    if (error != null) { player.sendMessage(Component.text(root(error).getMessage())); return; }
                    if (location.isEmpty()) { player.sendMessage(Component.text("Home not found")); return; }
                    begin(player, location.get(), true);
                }));
    }

    /**
     * Mirrors home, but checks USE_WARPS and passes false, which selects the warmup path instead
     * of the title countdown.
     */
    public void warp(Player player, String name) {
        service.findPlayerTeam(player.getUniqueId()).thenCompose(team -> team.map(value -> service.can(player.getUniqueId(), TeamRolePermission.USE_WARPS)
                .thenCompose(allowed -> allowed ? service.findWarp(value.id(), name) : CompletableFuture.failedFuture(new NexoraService.ServiceException("Your role cannot use warps"))))
                .orElseGet(() -> CompletableFuture.failedFuture(new NexoraService.ServiceException("You are not in a team"))))
                .whenComplete((location, error) -> sync(player, () -> {
                    if (error != null) { player.sendMessage(Component.text(root(error).getMessage())); return; }
                    if (location.isEmpty()) { player.sendMessage(Component.text("Warp not found")); return; }
                    begin(player, location.get(), false);
                }));
    }

    /**
     * Checks run cheapest first and the economy call runs last. The balance check only screens the
     * request, because the actual withdrawal happens after the countdown.
     */
    private void begin(Player player, TeamLocationView target, boolean teamHome) {
        if (!target.enabled()) { player.sendMessage(Component.text("That location is disabled")); return; }
        if (pending.containsKey(player.getUniqueId())) { player.sendMessage(Component.text("A team teleport countdown is already active")); return; }
        String key = player.getUniqueId() + ":" + target.id();
        // With no stored key this is 0 minus now, which is negative and passes. With an expiry
        // 2,500 ms away, (2500 + 999) / 1000 shows 3, so seconds round up.
        long remaining = cooldowns.getOrDefault(key, 0L) - System.currentTimeMillis();
        if (remaining > 0) { player.sendMessage(Component.text("Teleport cooldown: " + ((remaining + 999) / 1000) + "")); return; }
        World world = Bukkit.getWorld(target.worldId());
        if (world == null) { player.sendMessage(Component.text("The destination world is unavailable")); return; }
        // A priced location is refused outright when no economy bridge is present.
        if (target.teleportPrice().signum() > 0 && (economy.isEmpty() || economy.get().balance(player).compareTo(target.teleportPrice()) < 0)) { player.sendMessage(Component.text("You cannot afford this teleport")); return; }
        // Homes use the configured countdown, clamped to at least 1. Warps use the location's own
        // warmup, where 0 still goes through the scheduler.
        int seconds = teamHome ? Math.max(1, configs.main().getInt(ROOT + "countdown-seconds", 3)) : Math.max(0, target.warmupSeconds());
        // The starting block is captured so onMove can detect leaving it.
        Pending value = new Pending(block(player.getLocation()), target, world, key, teamHome);
        pending.put(player.getUniqueId(), value);
        if (teamHome) startHomeCountdown(player, value, seconds);
        else startWarpWarmup(player, value, seconds);
    }

    private void startHomeCountdown(Player player, Pending value, int seconds) {
        // The timer starts immediately and repeats every TICKS_PER_SECOND ticks. With seconds = 3,
        // runs one to three show 3, 2 and 1, and the fourth run teleports, about three periods
        // after the start.
        value.task = new BukkitRunnable() {
            private int remaining = seconds;
            @Override
            public void run() {
                // Stops a stale timer whose entry was cancelled or replaced, or whose player left.
                if (pending.get(player.getUniqueId()) != value || !player.isOnline()) {
                    cancel();
                    return;
                }
                if (remaining > 0) {
                    showCountdown(player, remaining--);
                    return;
                }
                // The timer is cancelled before the chunk load starts, so it cannot fire again
                // while the asynchronous load is in progress.
                cancel();
                loadAndTeleport(player, value);
            }
        }.runTaskTimer(plugin, 0L, HomeTeleportPolicy.TICKS_PER_SECOND);
    }

    private void startWarpWarmup(Player player, Pending value, int seconds) {
        messages.send(player, "teleport-start", Map.of("seconds", Component.text(seconds)));
        // The cast to long keeps the tick multiplication from overflowing int on large warmups.
        value.task = Bukkit.getScheduler().runTaskLater(plugin, () -> loadAndTeleport(player, value), seconds * (long) HomeTeleportPolicy.TICKS_PER_SECOND);
    }

    private void showCountdown(Player player, int seconds) {
        titles.sendPlayer(player, "home-teleport-countdown", Map.of("seconds", Integer.toString(seconds),
                "second_word", seconds == 1 ? "" : ""));
    }

    private void loadAndTeleport(Player player, Pending value) {
        if (pending.get(player.getUniqueId()) != value || !player.isOnline()) return;
        TeamLocationView target = value.target;
        // Block coordinates to chunk coordinates
        int cx = (int) Math.floor(target.x()) >> 4;
        // The arithmetic shift floors toward negative infinity. For example, x = -17.5 floors to
        // -18, and -18 >> 4 gives chunk -2, which covers blocks -32 to -17.
        int cz = (int) Math.floor(target.z()) >> 4;
        value.world.getChunkAtAsync(cx, cz).whenComplete((chunk, error) -> sync(player, () -> {
            // The countdown may have been cancelled while the chunk loaded. Leaving the map
            // untouched here keeps this callback from removing an entry that is not its own.
            if (pending.get(player.getUniqueId()) != value) return;
            if (error != null) {
                // The two-argument remove deletes the entry only if it is still this Pending
                // object.
                pending.remove(player.getUniqueId(), value);
                player.clearTitle();
                player.sendMessage(Component.text("Destination chunk could not be loaded"));
                return;
            }
            Location destination = new Location(value.world, target.x(), target.y(), target.z(), target.yaw(), target.pitch());
            if (!safe(destination)) {
                pending.remove(player.getUniqueId(), value);
                player.clearTitle();
                player.sendMessage(Component.text("The destination is not safe"));
                return;
            }
            // The payment is kept so the same price can be refunded if the server rejects the
            // teleport.
            EconomyBridge.Result payment = null;
            if (target.teleportPrice().signum() > 0) {
                payment = economy.orElseThrow().withdraw(player, target.teleportPrice());
                if (!payment.successful()) { pending.remove(player.getUniqueId(), value); player.clearTitle(); player.sendMessage(Component.text("Teleport payment failed: " + payment.error())); return; }
            }
            // The entry is removed before teleporting, because player.teleport fires
            // PlayerTeleportEvent. Otherwise onTeleport would treat this teleport as an
            // interruption and send a cancellation message.
            pending.remove(player.getUniqueId(), value);
            player.clearTitle();
            boolean teleported = player.teleport(destination);
            if (!teleported) {
                if (payment != null) economy.orElseThrow().deposit(player, target.teleportPrice());
                player.sendMessage(Component.text("Teleport was rejected by the server"));
                return;
            }
            // The cooldown starts only after a successful teleport. For example, cooldownSeconds =
            // 30 stores now + 30000.
            cooldowns.put(value.cooldownKey, System.currentTimeMillis() + target.cooldownSeconds() * 1000L);
            // Each teleport gets a fresh random transaction id, which is passed to the challenge
            // recorder.
            String transaction = UUID.randomUUID().toString();
            var progress = value.home
                    ? challenges.recordHomeUse(target.teamId(), player.getUniqueId(), transaction)
                    : challenges.recordWarpUse(target.teamId(), player.getUniqueId(), transaction);
            // A challenge failure is only logged. The teleport and the charge stand.
            progress.exceptionally(progressError -> {
                plugin.getLogger().warning("Challenge teleport progress failed: " + root(progressError).getMessage());
                return null;
            });
            messages.send(player, "teleported", Map.of("location", Component.text(target.name())));
        }));
    }

    /**
     * A spot is accepted when feet and head blocks are passable, the block below is solid, none of
     * the three is lava, fire or a portal, and y is more than one block above the world minimum.
     * With a minimum height of -64, y must exceed -63.
     */
    private boolean safe(Location location) {
        Block feet = location.getBlock();
        Block head = location.clone().add(0D, 1D, 0D).getBlock();
        Block below = location.clone().add(0D, -1D, 0D).getBlock();
        if (!feet.isPassable() || !head.isPassable() || !below.getType().isSolid()) return false;
        Material[] unsafe = {Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.NETHER_PORTAL, Material.END_PORTAL};
        for (Material type : unsafe) if (feet.getType() == type || head.getType() == type || below.getType() == type) return false;
        return location.getY() > location.getWorld().getMinHeight() + 1;
    }

    /**
     * Fires constantly, so it returns early unless a teleport is pending. Movement within the
     * starting block, judged by changedBlock, does not cancel.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Pending value = pending.get(event.getPlayer().getUniqueId());
        if (value == null || event.getTo() == null || !configs.main().getBoolean(ROOT + "cancel-on-movement", true)) return;
        if (HomeTeleportPolicy.changedBlock(value.start, block(event.getTo()))) cancel(event.getPlayer().getUniqueId(), true);
    }

    /**
     * At MONITOR priority with ignoreCancelled, only damage that actually goes through cancels the
     * victim's teleport, whatever the cause.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && configs.main().getBoolean(ROOT + "cancel-on-damage", true)) cancel(player.getUniqueId(), true);
    }

    /**
     * Cancels the attacker's teleport, since the victim is handled by onDamage. Without
     * ignoreCancelled, even attacks cancelled by other plugins count.
     */
    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!configs.main().getBoolean(ROOT + "cancel-on-attack", true)) return;
        Player attacker = responsible(event.getDamager());
        if (attacker != null) cancel(attacker.getUniqueId(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Because loadAndTeleport clears its own entry first, this catches only other teleports.
        if (pending.containsKey(event.getPlayer().getUniqueId())) cancel(event.getPlayer().getUniqueId(), true);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Runs for every world change, and cancel simply returns when nothing is pending.
        if (configs.main().getBoolean(ROOT + "cancel-on-world-change", true)) cancel(event.getPlayer().getUniqueId(), true);
    }

    @EventHandler public void onDeath(PlayerDeathEvent event) { cancel(event.getEntity().getUniqueId(), true); }
    /**
     * A quitting player gets no cancellation message, only the cleanup.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { cancel(event.getPlayer().getUniqueId(), false); }
    /**
     * Lets outside combat handling cancel with the usual notification.
     */
    public void cancelForCombat(UUID playerId) { cancel(playerId, true); }

    private void cancel(UUID playerId, boolean notify) {
        // Removing first makes any running task's identity check fail, even if task.cancel misses
        // a run already in progress.
        Pending value = pending.remove(playerId);
        if (value == null) return;
        // The null check covers the window in begin between storing the entry and assigning its
        // task.
        if (value.task != null) value.task.cancel();
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;
        player.clearTitle();
        if (!notify) return;
        titles.sendPlayer(player, "home-teleport-cancelled", Map.of());
        messages.send(player, "teleport-cancelled");
    }

    private static HomeTeleportPolicy.BlockPosition block(Location location) {
        return new HomeTeleportPolicy.BlockPosition(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Finds the player behind the damage: the player directly, the shooter of a projectile (or the
     * owner of a tamed shooter), the owner of a tamed pet, or the source of primed TNT or an
     * effect cloud. Returns null otherwise.
     */
    private static Player responsible(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player source) return source;
            if (shooter instanceof Tameable pet && pet.getOwner() instanceof Player owner) return owner;
        }
        if (entity instanceof Tameable pet && pet.getOwner() instanceof Player owner) return owner;
        if (entity instanceof TNTPrimed tnt && tnt.getSource() instanceof Player source) return source;
        if (entity instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Player source) return source;
        return null;
    }

    /**
     * Runs the action on the main thread on a later tick and drops it if the player went offline
     * meanwhile.
     */
    private void sync(Player player, Runnable action) { Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline()) action.run(); }); }
    /**
     * Follows getCause to the innermost throwable.
     */
    private static Throwable root(Throwable error) { while (error.getCause() != null) error = error.getCause(); return error; }
    /**
     * Stops all countdown tasks and forgets pending entries. Cooldowns are left as they are.
     */
    @Override public void close() { pending.values().forEach(value -> { if (value.task != null) value.task.cancel(); }); pending.clear(); }

    /**
     * One in-flight teleport: start block, target, resolved world, cooldown key and home-or-warp
     * flag. task is volatile because it is assigned after the entry is already in the shared map.
     */
    private static final class Pending {
        private final HomeTeleportPolicy.BlockPosition start;
        private final TeamLocationView target;
        private final World world;
        private final String cooldownKey;
        private final boolean home;
        private volatile BukkitTask task;

        private Pending(HomeTeleportPolicy.BlockPosition start, TeamLocationView target, World world, String cooldownKey, boolean home) {
            this.start = start;
            this.target = target;
            this.world = world;
            this.cooldownKey = cooldownKey;
            this.home = home;
        }
    }
}
