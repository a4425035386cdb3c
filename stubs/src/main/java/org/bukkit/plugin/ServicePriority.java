// Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: the higher a provider's priority, the earlier it is returned.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
