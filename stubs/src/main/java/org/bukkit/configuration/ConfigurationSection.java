// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection: a tree of values addressed by '.'-separated
// paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares only some of Bukkit's ConfigurationSection methods, so calls to the others will not
 * compile against this stub.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean isList(String path);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);
}
