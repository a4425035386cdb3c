// Stand-in server: the plugin manager; enables and disables plug-ins and dispatches events to listeners registered
// in the handler list of the event class that declares the static getHandlerList(), by priority LOWEST..MONITOR.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, Consumer<Boolean>> enablers = new ConcurrentHashMap<>();
    /**
     * Registrations are kept in this map, keyed by the event's HandlerList, and never added to the
     * HandlerList itself. So HandlerList.getRegisteredListeners sees none of them, and
     * HandlerList.unregisterAll has no effect on them, unlike Bukkit.
     */
    private final Map<HandlerList, List<Registration>> handlers = new ConcurrentHashMap<>();

    /** filter is the event class of an @EventHandler method (null for an explicit executor, which gets them all). */
    private record Registration(Plugin plugin, Listener listener, Class<?> filter, EventPriority priority,
                                boolean ignoreCancelled, EventExecutor executor) {
    }

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    synchronized void add(JavaPlugin plugin, Consumer<Boolean> enabler) {
        plugins.put(plugin.getName(), plugin);
        enablers.put(plugin, enabler);
    }

    synchronized List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            enablers.get(plugin).accept(true);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName(), error);
            disablePlugin(plugin);
        }
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** isEnabled() is false during onDisable; then its tasks, services and listeners go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        Consumer<Boolean> enabler = enablers.get(plugin);
        if (enabler == null || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            enabler.accept(false);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), error);
        }
        server.scheduler().cancelTasks(plugin);
        server.servicesManager().unregisterAll(plugin);
        for (List<Registration> registered : handlers.values()) {
            synchronized (registered) {
                registered.removeIf(registration -> registration.plugin() == plugin);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException error) {
                    throw new EventException(error.getCause());
                } catch (IllegalAccessException error) {
                    throw new EventException(error);
                }
            };
            add(handlerList(eventClass), new Registration(plugin, listener, eventClass, handler.priority(),
                    handler.ignoreCancelled(), executor));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        add(handlerList(event), new Registration(plugin, listener, null, priority, ignoreCancelled, executor));
    }

    @Override
    public void callEvent(Event event) {
        String name = event.getClass().getSimpleName();
        // Bukkit's manager dispatches synchronous events while holding its own lock; this one does
        // not lock. Each dispatch iterates a copy-on-write snapshot of the registrations.
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(name + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(name + " may only be triggered synchronously.");
        }
        List<Registration> registered = handlers.get(event.getHandlers());
        if (registered == null) return;
        for (Registration registration : registered) {
            if (!registration.plugin().isEnabled()) continue;
            if (registration.filter() != null && !registration.filter().isInstance(event)) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable error) {
                Throwable cause = error instanceof EventException && error.getCause() != null ? error.getCause() : error;
                registration.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + name + " to "
                        + registration.plugin().getDescription().getFullName(), cause);
            }
        }
    }

    private void add(HandlerList list, Registration registration) {
        List<Registration> registered = handlers.computeIfAbsent(list, key -> new CopyOnWriteArrayList<>());
        synchronized (registered) {
            int index = 0;
            while (index < registered.size()
                    && registered.get(index).priority().compareTo(registration.priority()) <= 0) {
                index++;
            }
            registered.add(index, registration);
        }
    }

    /** The HandlerList of the nearest class, from the event's class upwards, that declares a static getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> current = type; current != null && current != Event.class
                && Event.class.isAssignableFrom(current); current = current.getSuperclass()) {
            Method method;
            try {
                method = current.getDeclaredMethod("getHandlerList");
            } catch (NoSuchMethodException absent) {
                continue;
            }
            // A non-static getHandlerList is skipped here and the search goes on to the
            // superclass. Bukkit would stop at that class and then fail to invoke the method.
            if (!Modifier.isStatic(method.getModifiers())) continue;
            try {
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (ReflectiveOperationException | ClassCastException error) {
                throw new IllegalPluginAccessException("Unable to read the handler list of event " + type.getName()
                        + ": " + error);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
