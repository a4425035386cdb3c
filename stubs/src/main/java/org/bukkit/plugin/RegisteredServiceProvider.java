// Stand-in for Bukkit's org.bukkit.plugin.RegisteredServiceProvider: one registered provider of a service.
package org.bukkit.plugin;

/**
 * No service class or ordering here, unlike Bukkit's comparable provider.
 */
public class RegisteredServiceProvider<T> {
    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
