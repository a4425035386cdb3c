/*
 * Keeps the plugin's YAML files on disk in step with the defaults bundled in the jar. loadAll
 * copies any missing file from the jar and loads it. It then merges in missing default keys,
 * repairs the level curve in levels.yml and stamps the config version. A changed file is saved to
 * disk, with a timestamped backup when the file already existed. Values whose type no longer fits
 * the defaults are archived under a migration-preserved-v1 section instead of being lost.
 * reloadSafe only re-reads files from disk, without migrating them, and leaves the database and
 * network files as they were until a restart.
 */
package dev.elmetro.nexorateams.paper.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, migrates and safely reloads the default resources that ship inside the jar. */
public final class ConfigManager {
    /**
     * Every migrated file is stamped with this number, and any file stamped lower is re-saved even
     * when no key changed.
     */
    private static final int CURRENT_CONFIG_VERSION = 3;

    /**
     * Every path listed here must also exist as a resource in the jar, because loading merges
     * defaults from it and throws when it is absent.
     */
    private static final List<String> FILES = List.of(
            "config.yml", "theme.yml", "titles.yml", "team-colors.yml", "messages.yml", "database.yml", "limits.yml",
            "roles.yml", "levels.yml", "challenges.yml", "bounties.yml", "rankings.yml", "network.yml",
            "integrations.yml", "security.yml", "sounds.yml", "materials.yml", "blocked-words.yml",
            "gui-heads.yml",
            "gui/team.yml", "gui/team-color.yml", "gui/team-info.yml", "gui/bounty-dashboard.yml",
            "gui/bounty-select-team.yml", "gui/bounty-amount.yml", "gui/dashboard.yml",
            "gui/no-team.yml", "gui/members.yml", "gui/member-profile.yml", "gui/roles.yml",
            "gui/role-editor.yml", "gui/homes.yml", "gui/warps.yml", "gui/bank.yml", "gui/vault.yml",
            "gui/relations.yml", "gui/applications.yml", "gui/browser.yml", "gui/settings.yml",
            "gui/logs.yml", "gui/rankings.yml", "gui/progression.yml", "gui/challenges.yml", "gui/confirm.yml");

    private final JavaPlugin plugin;
    /**
     * A concurrent map, so that readers calling get during reloadSafe see either the old or the
     * new configuration for each file.
     */
    private final Map<String, FileConfiguration> loaded = new ConcurrentHashMap<>();

    public ConfigManager(JavaPlugin plugin) { this.plugin = plugin; }

    public void loadAll() {
        plugin.getDataFolder().mkdirs();
        for (String path : FILES) {
            File target = new File(plugin.getDataFolder(), path);
            boolean existed = target.exists();
            // Passing false never overwrites an existing user file. Files that were just copied
            // still go through migration, but they get no backup.
            if (!existed) plugin.saveResource(path, false);
            FileConfiguration yaml = YamlConfiguration.loadConfiguration(target);
            migrateIfNeeded(path, target, yaml, existed);
            loaded.put(path, yaml);
        }
    }

    public record ReloadResult(List<String> reloaded, List<String> restartRequired) {}

    /**
     * Reload parses files without merging defaults or migrating them, so new bundled keys appear
     * only through loadAll.
     */
    public ReloadResult reloadSafe() {
        Map<String, String> restartOnly = Map.of(
                "database.yml", "database driver, credentials or pool",
                "network.yml", "network mode, Redis connection or server identity");
        Map<String, FileConfiguration> replacements = new ConcurrentHashMap<>();
        for (String path : FILES) {
            // The restart-only files keep their previously loaded configuration in the map.
            if (restartOnly.containsKey(path)) continue;
            replacements.put(path, YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), path)));
        }
        // All files are read before any of them is swapped in.
        replacements.forEach(loaded::put);
        // restartRequired holds human-readable descriptions, not file paths. The reloaded list
        // follows the concurrent map's unspecified key order.
        return new ReloadResult(List.copyOf(replacements.keySet()), List.copyOf(restartOnly.values()));
    }

    public FileConfiguration get(String path) {
        FileConfiguration configuration = loaded.get(path);
        if (configuration == null) throw new IllegalArgumentException("Configuration not loaded: " + path);
        return configuration;
    }

    public FileConfiguration main() { return get("config.yml"); }
    public FileConfiguration messages() { return get("messages.yml"); }
    Logger logger() { return plugin.getLogger(); }

    private void migrateIfNeeded(String path, File target, FileConfiguration loadedConfig, boolean existed) {
        // A file without config-version counts as version 0, so it is always stamped and saved.
        int version = loadedConfig.getInt("config-version", 0);
        // Defaults are merged whatever the version is, so a file already at the current version
        // can still be re-saved when the jar adds keys.
        boolean changed = mergeMissingDefaults(path, loadedConfig);
        if (path.equals("levels.yml")) changed |= normalizeLevelCurve((YamlConfiguration) loadedConfig);
        if (version < CURRENT_CONFIG_VERSION) {
            loadedConfig.set("config-version", CURRENT_CONFIG_VERSION);
            changed = true;
        }
        if (!changed) return;
        try {
            File backup = null;
            if (existed) {
                backup = new File(target.getParentFile(), target.getName() + ".backup-" + Instant.now().toEpochMilli());
                // Files.copy is called without REPLACE_EXISTING, so it fails if a backup with the
                // same millisecond name already exists, and that failure ends up as the
                // IllegalStateException below.
                Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
            loadedConfig.save(target);
            plugin.getLogger().info("Migrated " + path + " to configuration version " + CURRENT_CONFIG_VERSION
                    + (backup == null ? "" : "; backup: " + backup.getName()));
        } catch (IOException error) {
            plugin.getLogger().log(Level.SEVERE, "Failed to back up and migrate " + path, error);
            // The exception escapes loadAll, so the files after this one in FILES are not loaded,
            // and get will throw for them.
            throw new IllegalStateException("Configuration migration failed for " + path, error);
        }
    }

    private boolean mergeMissingDefaults(String path, FileConfiguration target) {
        try (InputStream resource = plugin.getResource(path)) {
            if (resource == null) throw new IllegalStateException("Bundled configuration is missing: " + path);
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(resource, StandardCharsets.UTF_8));
            return mergeMissingDefaults((YamlConfiguration) target, defaults);
        } catch (IOException error) {
            throw new IllegalStateException("Could not read bundled configuration: " + path, error);
        }
    }

    static boolean mergeMissingDefaults(YamlConfiguration target, YamlConfiguration defaults) {
        // The root call starts with an empty parent path, so top-level keys get no leading dot.
        return mergeSection(target, target, defaults, "");
    }

    /**
     * Makes the required-xp values strictly increase across the numeric level keys, sorted as
     * numbers, so "10" comes after "2". Level 1 may need 0, and every later level needs at least
     * the previous value plus 1. A missing value reads as -1 and is raised. For example, 1:100,
     * 2:50, 3:300 becomes 1:100, 2:101, 3:300.
     */
    static boolean normalizeLevelCurve(YamlConfiguration yaml) {
        ConfigurationSection levels = yaml.getConfigurationSection("levels");
        if (levels == null) return false;
        TreeSet<Integer> configured = new TreeSet<>();
        for (String key : levels.getKeys(false)) {
            try { configured.add(Integer.parseInt(key)); } catch (NumberFormatException ignored) { /* non-numeric keys are skipped */ }
        }
        boolean changed = false;
        long previous = -1L;
        for (int level : configured) {
            long required = levels.getLong(level + ".required-xp", -1L);
            long minimum = level == 1 ? 0L : previous + 1L;
            long repaired = Math.max(required, minimum);
            if (required != repaired) {
                // The untouched levels section is archived once, before the first value is
                // changed.
                if (!changed) preserveIncompatible(yaml, "levels", levels);
                levels.set(level + ".required-xp", repaired);
                changed = true;
            }
            previous = repaired;
        }
        return changed;
    }

    private static boolean mergeSection(YamlConfiguration root, ConfigurationSection target,
                                        ConfigurationSection defaults, String parentPath) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;
            Object defaultValue = defaults.get(key);
            // A key missing from the user file is filled from the defaults. A nested section is
            // rebuilt recursively, and any other value is stored in portable form.
            if (!target.contains(key)) {
                if (defaultValue instanceof ConfigurationSection section) {
                    ConfigurationSection created = target.createSection(key);
                    mergeSection(root, created, section, fullPath);
                } else {
                    target.set(key, portable(defaultValue));
                }
                changed = true;
                continue;
            }

            // When the default is a section but the user file holds a plain value, that value is
            // archived and replaced by an empty section, which the recursive call then fills.
            if (defaultValue instanceof ConfigurationSection section) {
                ConfigurationSection current = target.getConfigurationSection(key);
                if (current == null) {
                    preserveIncompatible(root, fullPath, target.get(key));
                    target.set(key, null);
                    current = target.createSection(key);
                    changed = true;
                }
                changed |= mergeSection(root, current, section, fullPath);
            } else if (defaultValue instanceof List<?> && !target.isList(key)) {
                preserveIncompatible(root, fullPath, target.get(key));
                target.set(key, portable(defaultValue));
                changed = true;
            }
        }
        return changed;
    }

    private static void preserveIncompatible(YamlConfiguration root, String path, Object value) {
        String archiveRoot = "migration-preserved-v1." + path;
        // The first value archived at a path is kept, and later migrations never overwrite it.
        if (root.contains(archiveRoot)) return;
        if (value instanceof ConfigurationSection section) {
            ConfigurationSection destination = root.createSection(archiveRoot);
            copySection(destination, section);
        } else {
            root.set(archiveRoot, portable(value));
        }
    }

    private static void copySection(ConfigurationSection destination, ConfigurationSection source) {
        for (String key : source.getKeys(false)) {
            Object value = source.get(key);
            if (value instanceof ConfigurationSection section) copySection(destination.createSection(key), section);
            else destination.set(key, portable(value));
        }
    }

    /**
     * Turns sections, maps and lists into plain LinkedHashMap and ArrayList trees with string
     * keys, recursively and in their original order, so the stored values no longer belong to the
     * source configuration tree.
     */
    private static Object portable(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> copy = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> copy.put(key, portable(section.get(key))));
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(String.valueOf(key), portable(child)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(child -> copy.add(portable(child)));
            return copy;
        }
        return value;
    }
}
