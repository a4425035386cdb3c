// Stand-in server: the services manager; the provider with the highest priority (the first registered among equals)
// is returned.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit, registering fires no ServiceRegisterEvent here.
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        int index = 0;
        while (index < registered.size() && registered.get(index).getPriority().compareTo(priority) >= 0) index++;
        registered.add(index, new RegisteredServiceProvider<>(provider, priority, plugin));
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        // Nor is a ServiceUnregisterEvent fired for removed providers, as Bukkit does.
        providers.values().forEach(registered -> registered.removeIf(provider -> provider.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }
}
