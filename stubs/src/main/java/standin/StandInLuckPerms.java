// Stand-in for the LuckPerms plug-in: a provider of the net.luckperms.api interfaces the plug-in calls (JDK proxies
// that answer only those methods), backed by in-memory meta and permission nodes; console "lp" changes them and posts
// a UserDataRecalculateEvent to the event bus subscribers.
package standin;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInLuckPerms extends JavaPlugin {
    private final Map<UUID, Map<String, String>> meta = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Boolean>> nodes = new ConcurrentHashMap<>();
    /** Users loaded besides the online players. */
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    private final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Any LuckPerms method other than getEventBus and getUserManager throws
     * UnsupportedOperationException here; the real API implements the whole interface.
     */
    private final LuckPerms api = proxy(LuckPerms.class, (method, args) -> switch (method) {
        case "getEventBus/0" -> eventBus();
        case "getUserManager/0" -> userManager();
        default -> null;
    });

    private record Subscription(Class<?> type, Consumer<Object> handler) {
    }

    @FunctionalInterface
    private interface Answers {
        /** Answers "name/argumentCount"; null means the method is not supported. */
        Object answer(String method, Object[] args);
    }

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        subscriptions.clear();
    }

    void meta(String name, String key, String value) {
        UUID user = StandInWorldState.getOfflinePlayer(name).getUniqueId();
        meta.computeIfAbsent(user, id -> new ConcurrentHashMap<>()).put(key, value);
        recalculated(user);
    }

    void node(String name, String node, boolean value) {
        UUID user = StandInWorldState.getOfflinePlayer(name).getUniqueId();
        nodes.computeIfAbsent(user, id -> new ConcurrentHashMap<>()).put(node, value);
        recalculated(user);
    }

    private void recalculated(UUID id) {
        loaded.add(id);
        User user = user(id);
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (method, args) -> switch (method) {
            case "getUser/0" -> user;
            case "getData/0" -> user.getCachedData();
            case "getLuckPerms/0" -> api;
            case "getEventType/0" -> UserDataRecalculateEvent.class;
            default -> null;
        });
        for (Subscription subscription : subscriptions) {
            if (!subscription.type().isInstance(event)) continue;
            try {
                subscription.handler().accept(event);
            } catch (RuntimeException error) {
                getLogger().log(Level.WARNING, "Unable to pass event UserDataRecalculateEvent to handler", error);
            }
        }
    }

    private EventBus eventBus() {
        return proxy(EventBus.class, (method, args) -> {
            if (!method.equals("subscribe/2")) return null;
            @SuppressWarnings("unchecked")
            Subscription subscription = new Subscription((Class<?>) args[0], (Consumer<Object>) args[1]);
            subscriptions.add(subscription);
            // Only close() is answered on the subscription. isActive, getEventClass and getHandler
            // throw UnsupportedOperationException here, unlike the real LuckPerms subscription.
            return proxy(EventSubscription.class, (name, ignored) -> {
                if (!name.equals("close/0")) return null;
                subscriptions.remove(subscription);
                return Boolean.TRUE;
            });
        });
    }

    private UserManager userManager() {
        return proxy(UserManager.class, (method, args) -> switch (method) {
            case "getUser/1" -> args[0] instanceof UUID id && isLoaded(id) ? user(id) : Answer.NULL;
            // The future is already complete and holds a user for any id, whether or not that user
            // has data. Real LuckPerms loads the user from its storage, so its future may complete
            // later.
            case "loadUser/1", "loadUser/2" -> {
                UUID id = (UUID) args[0];
                loaded.add(id);
                yield CompletableFuture.completedFuture(user(id));
            }
            default -> null;
        });
    }

    private boolean isLoaded(UUID id) {
        return loaded.contains(id) || StandInWorldState.getPlayer(id) != null;
    }

    private User user(UUID id) {
        CachedMetaData metaData = proxy(CachedMetaData.class, (method, args) -> {
            if (!method.equals("getMetaValue/1")) return null;
            String value = meta.getOrDefault(id, Map.of()).get((String) args[0]);
            return value == null ? Answer.NULL : value;
        });
        CachedPermissionData permissionData = proxy(CachedPermissionData.class, (method, args) ->
                method.equals("getPermissionMap/0") ? Map.copyOf(nodes.getOrDefault(id, Map.of())) : null);
        CachedDataManager data = proxy(CachedDataManager.class, (method, args) -> switch (method) {
            case "getMetaData/0" -> metaData;
            case "getPermissionData/0" -> permissionData;
            default -> null;
        });
        return proxy(User.class, (method, args) -> switch (method) {
            case "getUniqueId/0" -> id;
            case "getCachedData/0" -> data;
            default -> null;
        });
    }

    /** Stands for a supported method whose answer is null. */
    private enum Answer {
        NULL
    }

    private static <T> T proxy(Class<T> type, Answers answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object[] arguments = args == null ? new Object[0] : args;
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == arguments[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "StandIn" + type.getSimpleName();
                };
            }
            Object answer = answers.answer(method.getName() + "/" + arguments.length, arguments);
            if (answer == null) {
                throw new UnsupportedOperationException("Stand-in LuckPerms does not implement "
                        + type.getSimpleName() + "." + method.getName());
            }
            return answer == Answer.NULL ? null : answer;
        }));
    }
}
