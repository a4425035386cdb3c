/*
 * Shows a team prefix in the player list in one of two ways: it prepends the prefix to each
 * player's list name, or it puts players into main-scoreboard teams whose prefix is set.
 * Placeholder mode only formats the text. RuntimeCache callbacks are moved onto the server thread,
 * and each one then reapplies the player's cached team. The manager records each player's original
 * list name and each scoreboard team it registered. On quit, reload, mode change or close, it
 * restores those names and removes only its own teams. Callbacks arrive only after start has
 * registered the listener.
 */
package dev.elmetro.nexorateams.paper.tab;

import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.tab.TabPrefixFormatter;
import dev.elmetro.nexorateams.core.tab.TabPrefixMode;
import dev.elmetro.nexorateams.core.tab.TabPrefixSettings;
import dev.elmetro.nexorateams.core.tab.TabPrefixValue;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class TabPrefixManager implements RuntimeCache.ChangeListener, AutoCloseable {
    private final JavaPlugin plugin;
    private final RuntimeCache cache;
    private final ConfigManager configs;
    private final TabPrefixFormatter formatter = new TabPrefixFormatter();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Name before any prefix; every apply builds from it so prefixes never stack, and restore puts
     * it back.
     */
    private final Map<UUID, OriginalPlayerListName> originalPlayerListNames = new ConcurrentHashMap<>();
    /**
     * Owned team and entry name per player, so the entry can be removed even after the player is
     * gone.
     */
    private final Map<UUID, ScoreboardAssignment> scoreboardAssignments = new ConcurrentHashMap<>();
    /**
     * Scoreboard teams registered here; any team outside this set is never changed or
     * unregistered.
     */
    private final Set<String> ownedScoreboardTeams = ConcurrentHashMap.newKeySet();
    /**
     * Formatted prefix per team id, reused while the name, tag, color and settings stay the same.
     */
    private final Map<UUID, CachedPrefix> prefixCache = new ConcurrentHashMap<>();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Each warning flag lets a warning be logged once until the next reload or close.
     */
    private final AtomicBoolean warnedScoreboardConflict = new AtomicBoolean();
    private final AtomicBoolean warnedInvalidFormat = new AtomicBoolean();
    /**
     * Replaced as a whole on reload; volatile so event and cache threads see the newest snapshot.
     */
    private volatile TabPrefixSettings settings = TabPrefixSettings.defaults();

    public TabPrefixManager(JavaPlugin plugin, RuntimeCache cache, ConfigManager configs) {
        this.plugin = plugin;
        this.cache = cache;
        this.configs = configs;
    }

    public void start() {
        // Only the first call after construction or close registers the listener and loads
        // settings.
        if (!started.compareAndSet(false, true)) return;
        cache.addChangeListener(this);
        reload();
    }

    public void reload() {
        TabPrefixSettings previous = settings;
        settings = readSettings(configs.main().getConfigurationSection("tab-team-prefix"));
        prefixCache.clear();
        warnedScoreboardConflict.set(false);
        warnedInvalidFormat.set(false);
        // Undoes direct changes under the old mode, then applies under the new one; the new
        // settings are read when the task runs.
        sync(() -> {
            if (previous.directlyModifiesPlayerList()) restoreAllDirectState();
            if (settings.directlyModifiesPlayerList()) Bukkit.getOnlinePlayers().forEach(this::applyCached);
        });
    }

    public TabPrefixSettings settings() {
        return settings;
    }

    public void prepareJoin(Player player) {
        // Only list-name modes need the original; computeIfAbsent keeps the first capture, so a
        // name already carrying a prefix is never recorded.
        if (!settings.enabled() || !settings.mode().modifiesPlayerListName()) return;
        originalPlayerListNames.computeIfAbsent(
                player.getUniqueId(),
                ignored -> new OriginalPlayerListName(player.playerListName())
        );
    }

    public void refreshPlayer(UUID playerId) {
        if (!settings.enabled() || !settings.updateOnTeamChange()) return;
        cache.refreshPlayer(playerId);
    }

    public void refreshTeam(UUID teamId) {
        if (!settings.enabled()) return;
        prefixCache.remove(teamId);
        // Each matching player's lookup ends in onPlayerChanged through the cache, which reapplies
        // the prefix.
        sync(() -> Bukkit.getOnlinePlayers().stream()
                .filter(player -> cache.playerTeam(player.getUniqueId()).map(team -> team.id().equals(teamId)).orElse(false))
                .forEach(player -> cache.refreshPlayer(player.getUniqueId())));
    }

    public String coloredName(TeamView team) {
        return team == null ? "" : formatter.coloredName(team.name(), team.color());
    }

    public String placeholderPrefix(TeamView team) {
        if (team == null || !settings.enabled()) return "";
        // Including the settings in the signature means a changed format or value also forces a
        // new format run.
        PrefixSignature signature = new PrefixSignature(team.name(), team.tag(), team.color(), settings);
        CachedPrefix cached = prefixCache.get(team.id());
        if (cached != null && cached.signature().equals(signature)) return cached.value();
        String value = formatter.prefix(settings, team.name(), team.tag(), team.color());
        prefixCache.put(team.id(), new CachedPrefix(signature, value));
        return value;
    }

    @Override
    public void onPlayerChanged(UUID playerId) {
        // Cache callbacks can come from the thread that finished a lookup, so Bukkit work is moved
        // to the server thread.
        sync(() -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                applyCached(player);
                return;
            }
            // The player is offline: the scoreboard entry is removed by its stored name, and
            // tracking is dropped.
            clearScoreboardAssignment(playerId, null);
            forget(playerId);
        });
    }

    /**
     * Replaces the default so each player gets one onPlayerChanged. The cache has already evicted
     * them, so that call strips the prefix, and the refresh reapplies it once the team state
     * loads.
     */
    @Override
    public void onTeamInvalidated(UUID teamId, Set<UUID> affectedPlayerIds) {
        prefixCache.remove(teamId);
        if (!settings.enabled()) return;
        affectedPlayerIds.forEach(playerId -> {
            onPlayerChanged(playerId);
            cache.refreshPlayer(playerId);
        });
    }

    /**
     * Runs inline: restores the list name on the still-present Player, then removes it from its
     * owned team by its current name.
     */
    public void handleQuit(Player player) {
        if (player == null) return;
        UUID playerId = player.getUniqueId();
        restorePlayerListName(player, playerId);
        clearScoreboardAssignment(playerId, player.getName());
        forget(playerId);
    }

    private void applyCached(Player player) {
        // Read once so one pass uses a single snapshot even if reload swaps it meanwhile.
        TabPrefixSettings current = settings;
        // Disabled or placeholder mode, like having no team below, removes everything this manager
        // applied.
        if (!current.enabled() || current.mode() == TabPrefixMode.PLACEHOLDER) {
            restorePlayerListName(player, player.getUniqueId());
            clearScoreboardAssignment(player.getUniqueId(), player.getName());
            return;
        }
        TeamView team = cache.playerTeam(player.getUniqueId()).orElse(null);
        if (team == null) {
            restorePlayerListName(player, player.getUniqueId());
            clearScoreboardAssignment(player.getUniqueId(), player.getName());
            return;
        }
        Component prefix;
        // A format MiniMessage cannot parse leaves the player's display unchanged and is logged
        // once per reload.
        try {
            prefix = miniMessage.deserialize(placeholderPrefix(team));
        } catch (RuntimeException invalidFormat) {
            if (warnedInvalidFormat.compareAndSet(false, true)) {
                plugin.getLogger().warning("Invalid tab-team-prefix.format; no prefix was applied: "
                        + invalidFormat.getMessage());
            }
            return;
        }
        // Each direct mode first undoes the other inside its helper.
        if (current.mode().modifiesPlayerListName()) applyPlayerListName(player, prefix);
        else if (current.mode().usesScoreboardPrefix()) applyScoreboardPrefix(player, team.id(), prefix);
    }

    private void applyPlayerListName(Player player, Component prefix) {
        clearScoreboardAssignment(player.getUniqueId(), player.getName());
        // Captured here too when prepareJoin did not run, for example with update-on-join off or
        // after a mode change.
        OriginalPlayerListName original = originalPlayerListNames.computeIfAbsent(
                player.getUniqueId(),
                ignored -> new OriginalPlayerListName(player.playerListName())
        );
        player.playerListName(composePlayerListName(prefix, original.value(), player.getName()));
    }

    private void applyScoreboardPrefix(Player player, UUID teamId, Component prefix) {
        restorePlayerListName(player, player.getUniqueId());
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        // Only the main scoreboard is managed; a player with a scoreboard of their own is skipped.
        if (player.getScoreboard() != scoreboard) {
            warnScoreboardConflict(player, "custom player scoreboard");
            return;
        }

        Team current = scoreboard.getEntryTeam(player.getName());
        String desiredName = scoreboardTeamName(teamId);
        if (scoreboardTeamConflict(current == null ? null : current.getName(), ownedScoreboardTeams)) {
            warnScoreboardConflict(player, current.getName());
            return;
        }
        // Already in the right team with a recorded assignment, so only the prefix changes, as
        // after a color change.
        if (current != null && current.getName().equals(desiredName) && assignmentMatches(player.getUniqueId(), desiredName)) {
            current.prefix(prefix);
            return;
        }

        // Leaves the previous owned team first, which unregisters that team if it is now empty.
        clearScoreboardAssignment(player.getUniqueId(), player.getName());
        Team desired = scoreboard.getTeam(desiredName);
        // A team with the desired name that was not registered here counts as someone else's.
        if (scoreboardTeamConflict(desired == null ? null : desiredName, ownedScoreboardTeams)) {
            warnScoreboardConflict(player, desiredName);
            return;
        }
        if (desired == null) {
            desired = scoreboard.registerNewTeam(desiredName);
            ownedScoreboardTeams.add(desiredName);
        }
        desired.prefix(prefix);
        desired.addEntry(player.getName());
        // The entry name is kept so the player can be removed later without a Player object.
        scoreboardAssignments.put(player.getUniqueId(), new ScoreboardAssignment(desiredName, player.getName()));
    }

    private void warnScoreboardConflict(Player player, String controllingTeam) {
        if (!warnedScoreboardConflict.compareAndSet(false, true)) return;
        plugin.getLogger().warning("SCOREBOARD_PREFIX skipped " + player.getName()
                + ": scoreboard entry is already controlled by team '" + controllingTeam
                + "'. NexoraTeams will not overwrite it; use PLACEHOLDER mode with TAB or nametag plugins.");
    }

    private void restoreAllDirectState() {
        Bukkit.getOnlinePlayers().forEach(player -> restorePlayerListName(player, player.getUniqueId()));
        // ConcurrentHashMap allows the removals made while iterating; offline players are removed
        // by their stored entry.
        scoreboardAssignments.forEach((playerId, assignment) -> {
            Player player = Bukkit.getPlayer(playerId);
            clearScoreboardAssignment(playerId, player == null ? null : player.getName());
        });
        // Iterates over a copy because unregistering shrinks the owned set; this also catches
        // owned teams left empty.
        for (String teamName : Set.copyOf(ownedScoreboardTeams)) unregisterOwnedTeamIfEmpty(teamName);
    }

    private void restorePlayerListName(Player player, UUID playerId) {
        OriginalPlayerListName original = originalPlayerListNames.remove(playerId);
        if (original != null && player != null) player.playerListName(original.value());
    }

    private void clearScoreboardAssignment(UUID playerId, String entry) {
        ScoreboardAssignment assignment = scoreboardAssignments.remove(playerId);
        if (assignment == null) return;
        String teamName = assignment.teamName();
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(teamName);
        // The assignment record is dropped even when the team is gone or not owned.
        if (team == null || !ownedScoreboardTeams.contains(teamName)) return;
        // A null entry falls back to the name stored at assignment.
        team.removeEntry(entry == null ? assignment.entry() : entry);
        unregisterOwnedTeamIfEmpty(teamName);
    }

    private boolean assignmentMatches(UUID playerId, String teamName) {
        ScoreboardAssignment assignment = scoreboardAssignments.get(playerId);
        return assignment != null && assignment.teamName().equals(teamName);
    }

    private void unregisterOwnedTeamIfEmpty(String teamName) {
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(teamName);
        if (team != null && ownedScoreboardTeams.contains(teamName) && team.getEntries().isEmpty()) {
            team.unregister();
            ownedScoreboardTeams.remove(teamName);
        }
    }

    /**
     * Drops tracking only and touches no Bukkit state.
     */
    private void forget(UUID playerId) {
        originalPlayerListNames.remove(playerId);
        scoreboardAssignments.remove(playerId);
    }

    private void sync(Runnable task) {
        // Tasks are dropped once the plugin is disabled; on the server thread they run inline,
        // otherwise on the next tick.
        if (!plugin.isEnabled()) return;
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public void close() {
        // The listener is removed before restoring, so the cache stops sending callbacks.
        if (!started.compareAndSet(true, false)) return;
        cache.removeChangeListener(this);
        restoreAllDirectState();
        prefixCache.clear();
        warnedScoreboardConflict.set(false);
        warnedInvalidFormat.set(false);
    }

    static TabPrefixSettings readSettings(ConfigurationSection section) {
        // Each key falls back to its default when absent; show-to becomes an immutable set.
        if (section == null) return TabPrefixSettings.defaults();
        return new TabPrefixSettings(
                section.getBoolean("enabled", false),
                TabPrefixMode.parse(section.getString("mode", "PLACEHOLDER")),
                TabPrefixValue.parse(section.getString("value", "TEAM_NAME")),
                section.getString("format", TabPrefixSettings.DEFAULT_FORMAT),
                section.getBoolean("space-between-team-and-player", true),
                Set.copyOf(section.getStringList("show-to")),
                section.getBoolean("hide-for-players-without-team", true),
                section.getBoolean("update-on-join", true),
                section.getBoolean("update-on-team-change", true),
                section.getBoolean("update-on-color-change", true),
                section.getBoolean("update-on-name-change", true),
                section.getBoolean("update-on-server-switch", true));
    }

    static Component composePlayerListName(Component prefix, Component original, String fallbackName) {
        // Without a captured original, the plain player name is used.
        Component playerName = original == null ? Component.text(fallbackName) : original;
        return prefix.append(playerName);
    }

    static boolean scoreboardTeamConflict(String existingTeamName, Set<String> ownedTeamNames) {
        // Example: an owned nt_123e4567e89b is no conflict, an unowned red is, and null (no team)
        // never is.
        return existingTeamName != null && !ownedTeamNames.contains(existingTeamName);
    }

    private static String scoreboardTeamName(UUID teamId) {
        // Example: id 123e4567-e89b-12d3-a456-426614174000 loses its dashes and keeps 12 hex
        // digits, giving nt_123e4567e89b.
        return "nt_" + teamId.toString().replace("-", "").substring(0, 12);
    }

    private record OriginalPlayerListName(Component value) {}
    private record ScoreboardAssignment(String teamName, String entry) {}
    private record PrefixSignature(String teamName, String teamTag, String colorHex, TabPrefixSettings settings) {}
    private record CachedPrefix(PrefixSignature signature, String value) {}
}
