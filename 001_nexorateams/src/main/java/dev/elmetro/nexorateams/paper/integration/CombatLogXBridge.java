/*
 * Hooks CombatLogX combat-tag events without linking against it. register finds the plugin, probes
 * two candidate event packages through the plugin's own class loader, then registers a reflective
 * executor for each tag event class that loads. Each executor reads the tagged player through the
 * event's getPlayer method and cancels that player's teleport warmup through TeleportManager.
 * register reports the outcome as a short status string instead of throwing.
 */
package dev.elmetro.nexorateams.paper.integration;

import dev.elmetro.nexorateams.paper.teleport.TeleportManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/// Binds to CombatLogX by name at runtime. No compile-time or shaded
/// dependency; tag events cancel only the tagged player's teleport
/// warmup on the main thread.
public final class CombatLogXBridge {
    /**
     * Candidate packages, tried in order; the first one whose PlayerTagEvent class loads is used
     * for every event name.
     */
    private static final List<String> API_PREFIXES = List.of(
            "com.github.sirblobman.combatlogx.api.event.",
            "com.SirBlobman.combatlogx.api.event.");
    private static final List<String> TAG_EVENTS = List.of("PlayerTagEvent", "PlayerReTagEvent");

    private CombatLogXBridge() {
    }

    public static String register(final JavaPlugin owner, final TeleportManager teleports, final boolean enabled) {
        final Plugin combatLogX = Bukkit.getPluginManager().getPlugin("CombatLogX");
        if (!enabled) {
            return "Disabled by configuration";
        }
        if (combatLogX == null || !combatLogX.isEnabled()) {
            return "Unavailable";
        }
        // Event classes are looked up through CombatLogX's own class loader.
        final ClassLoader loader = combatLogX.getClass().getClassLoader();
        String selectedPrefix = null;
        for (final String prefix : API_PREFIXES) {
            // Only the first tag event is probed here; the remaining names are then looked up
            // under the same prefix and skipped one by one if absent.
            if (eventClass(prefix + TAG_EVENTS.get(0), loader) != null) {
                selectedPrefix = prefix;
                break;
            }
        }
        if (selectedPrefix == null) {
            owner.getLogger().warning("CombatLogX was detected, but its public tag-event API was unavailable");
            return "Detected - incompatible event API";
        }
        int registered = 0;
        for (final String eventName : TAG_EVENTS) {
            final Class<? extends Event> type = eventClass(selectedPrefix + eventName, loader);
            if (type == null) continue;
            try {
                // Resolved once at registration and captured by the executor, so each event only
                // pays for the invoke; a missing method skips just this event class.
                final Method getPlayer = type.getMethod("getPlayer");
                // An empty listener serves only as the registration handle Bukkit requires; the
                // executor does all the work.
                Listener marker = new Listener() {
                };
                EventExecutor executor = (ignored, event) -> cancelTaggedPlayer(owner, teleports, getPlayer, event);
                // MONITOR priority with ignoreCancelled true means cancelled tags never reach the
                // executor.
                Bukkit.getPluginManager().registerEvent(type, marker, EventPriority.MONITOR,
                        executor, owner, true);
                registered++;
            } catch (final NoSuchMethodException error) {
                owner.getLogger().log(Level.WARNING, "CombatLogX event " + type.getName() + " has no public getPlayer method", error);
            }
        }
        // Zero registrations, for example when both classes lack getPlayer, report the same
        // incompatible status as a missing package.
        return registered == 0 ? "Detected - incompatible event API" : "Enabled (combat warmup cancellation)";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Event> eventClass(final String name, final ClassLoader loader) {
        try {
            final Class<?> loaded = Class.forName(name, false, loader);
            return Event.class.isAssignableFrom(loaded) ? (Class<? extends Event>) loaded : null;
        } catch (final ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    private static void cancelTaggedPlayer(final JavaPlugin owner, final TeleportManager teleports,
                                           final Method getPlayer, final Event event) {
        try {
            // Any non-Player return value, including null, is ignored.
            if (getPlayer.invoke(event) instanceof final Player player) {
                final Runnable cancel = () -> teleports.cancelForCombat(player.getUniqueId());
                // When the tag event fires off the main thread, the cancellation is scheduled onto
                // it; otherwise it runs inline.
                if (Bukkit.isPrimaryThread()) cancel.run();
                else Bukkit.getScheduler().runTask(owner, cancel);
            }
        } catch (final IllegalAccessException | InvocationTargetException error) {
            owner.getLogger().log(Level.WARNING, "Could not read a CombatLogX tag event", error);
        }
    }
}
