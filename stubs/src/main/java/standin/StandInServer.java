// Stand-in server: the Paper server the plug-in runs in; loads plug-in jars, runs the main thread, the command map,
// permission defaults from plugin.yml, the console verbs and the output, and enables the stand-in Vault, LuckPerms,
// PlaceholderAPI and CombatLogX plug-ins.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer {
    private static final Object PRINT_LOCK = new Object();
    private static final Pattern PLAYER_LINE = Pattern.compile("([^\\s:]+):\\s*(.*)");
    private static final String INTERNAL_ERROR = "An internal error occurred while attempting to perform this command";
    private static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command. "
            + "Please contact the server administrators if you believe that this is in error.";
    private static final Map<String, String> USAGES = Map.ofEntries(
            Map.entry("join", "join <player>"),
            Map.entry("quit", "quit <player>"),
            Map.entry("op", "op <player>"),
            Map.entry("perm", "perm <player> <node> [true|false]"),
            Map.entry("click", "click <player> <slot> [left|right|shift_left|shift_right]"),
            Map.entry("close", "close <player>"),
            Map.entry("hit", "hit <attacker> <victim>"),
            Map.entry("kill", "kill <killer> <victim|ENTITY_TYPE>"),
            Map.entry("break", "break <player> <MATERIAL> [age]"),
            Map.entry("place", "place <player> <MATERIAL>"),
            Map.entry("fish", "fish <player> <MATERIAL>"),
            Map.entry("craft", "craft <player> <MATERIAL>"),
            Map.entry("move", "move <player> <x> <y> <z> [world]"),
            Map.entry("give", "give <player> <MATERIAL> [amount]"),
            Map.entry("eco", "eco <player> <amount>"),
            Map.entry("tag", "tag <player>"),
            Map.entry("papi", "papi <player> <text>"),
            Map.entry("lp", "lp <player> meta <key> <value> | lp <player> node <node> [true|false]"));
    private static volatile StandInServer current;

    private final File folder;
    private final Consumer<String> output;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final Map<String, RegisteredCommand> commands = new ConcurrentHashMap<>();
    /** Permissions declared in the loaded plug-ins' plugin.yml, by lower-case node, in declaration order. */
    private final Map<String, PermissionSpec> permissions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final StandInVault vault;
    private final StandInLuckPerms luckPerms;
    private final StandInPlaceholderAPI placeholderApi;
    private final StandInCombatLogX combatLogX;
    private boolean started;
    private boolean stopped;

    private record RegisteredCommand(PluginCommand command, String permission, String permissionMessage,
                                     String usage) {
    }

    private record PermissionSpec(Object defaultValue, Map<String, Boolean> children) {
    }

    /** disabledIntegrations names the stand-in plug-ins left out: Vault, LuckPerms, PlaceholderAPI, CombatLogX. */
    public StandInServer(File folder, Consumer<String> output, Set<String> disabledIntegrations) {
        this.folder = folder;
        this.output = output;
        synchronized (PRINT_LOCK) {
            current = this;
        }
        StandInWorldState.reset();
        vault = disabledIntegrations.contains("Vault") ? null : builtIn("Vault", StandInVault.class, StandInVault::new);
        luckPerms = disabledIntegrations.contains("LuckPerms") ? null
                : builtIn("LuckPerms", StandInLuckPerms.class, StandInLuckPerms::new);
        placeholderApi = disabledIntegrations.contains("PlaceholderAPI") ? null
                : builtIn("PlaceholderAPI", StandInPlaceholderAPI.class, StandInPlaceholderAPI::new);
        combatLogX = disabledIntegrations.contains("CombatLogX") ? null
                : builtIn("CombatLogX", StandInCombatLogX.class, StandInCombatLogX::new);
    }

    // ---- static entry points for the API types -------------------------------------------------------------

    /** The running server; the static Bukkit facade reads it. */
    public static StandInServer current() {
        StandInServer server = current;
        if (server == null) throw new IllegalStateException("No stand-in server is running");
        return server;
    }

    /** Writes one output line to the current server's output (standard output when there is none). */
    public static void print(String line) {
        synchronized (PRINT_LOCK) {
            StandInServer server = current;
            if (server != null) server.output.accept(line);
            else System.out.println(line);
        }
    }

    /** Prints "[server] SEVERE: message", followed by the exception; its stack trace goes to standard error. */
    public static void severe(String message, Throwable error) {
        printWithError("[server] SEVERE: " + message, error);
    }

    static void printWithError(String line, Throwable error) {
        print(error == null ? line : line + ": " + error.toString().replaceAll("\\s*\\R\\s*", " ").strip());
        if (error != null) error.printStackTrace();
    }

    public static Logger pluginLogger(String pluginName) {
        return new StandInLogger(pluginName);
    }

    /** The plugin.yml command or alias with that lower-case label, or null. */
    public static PluginCommand pluginCommand(String label) {
        StandInServer server = current;
        RegisteredCommand registered = server == null ? null : server.commands.get(label);
        return registered == null ? null : registered.command();
    }

    /**
     * Runs a command line (no leading slash) as the sender; true when a command handled it. An unknown command
     * tells the sender "Unknown command".
     */
    public static boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        RegisteredCommand registered = words.length == 0 ? null
                : current().commands.get(words[0].toLowerCase(Locale.ROOT));
        if (registered == null) {
            // Sends only the bare text Unknown command, where Spigot-based servers by default add
            // a hint to type /help.
            sender.sendMessage(Component.text("Unknown command"));
            return false;
        }
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = registered.command();
        Plugin owner = command.getPlugin();
        if (!owner.isEnabled()) {
            severe("Cannot execute command '" + label + "' in plugin " + owner.getDescription().getFullName()
                    + " - plugin is disabled.", null);
            sender.sendMessage(Component.text(INTERNAL_ERROR));
            return true;
        }
        if (!testPermission(sender, registered)) return true;
        CommandExecutor executor = command.getExecutor();
        boolean success;
        try {
            // A command with no executor counts as failed here and shows its usage, whereas a
            // Bukkit PluginCommand with no executor set runs its plug-in's own onCommand.
            success = executor != null && executor.onCommand(sender, command, label, args);
        } catch (Throwable error) {
            severe("Unhandled exception executing command '" + label + "' in plugin "
                    + owner.getDescription().getFullName(), error);
            sender.sendMessage(Component.text(INTERNAL_ERROR));
            return true;
        }
        if (!success && !registered.usage().isEmpty()) {
            for (String line : registered.usage().replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return true;
    }

    private static boolean testPermission(CommandSender sender, RegisteredCommand registered) {
        String permission = registered.permission();
        if (permission == null || permission.isEmpty()) return true;
        for (String node : permission.split(";")) {
            if (sender.hasPermission(node)) return true;
        }
        String message = registered.permissionMessage();
        if (message == null) sender.sendMessage(Component.text(NO_PERMISSION));
        else if (!message.isEmpty()) sender.sendMessage(Component.text(message.replace("<permission>", permission)));
        return false;
    }

    /**
     * The default of a permission node from the loaded plug-ins' plugin.yml: its own default (true, false, op, not
     * op; op when not declared), overridden by the children lists of declared permissions granted by default.
     */
    public static boolean permissionDefault(String node, boolean op) {
        StandInServer server = current;
        if (server == null) return op;
        String key = node.toLowerCase(Locale.ROOT);
        List<PermissionSpec> declared;
        PermissionSpec own;
        synchronized (server.permissions) {
            declared = new ArrayList<>(server.permissions.values());
            own = server.permissions.get(key);
        }
        boolean result = own == null ? op : granted(own.defaultValue(), op);
        for (PermissionSpec parent : declared) {
            if (!granted(parent.defaultValue(), op)) continue;
            Boolean child = childValue(server, parent, key, new HashSet<>());
            if (child != null) result = child;
        }
        return result;
    }

    private static Boolean childValue(StandInServer server, PermissionSpec parent, String node, Set<String> seen) {
        for (Map.Entry<String, Boolean> child : parent.children().entrySet()) {
            if (child.getKey().equals(node)) return child.getValue();
            PermissionSpec nested = server.permissions.get(child.getKey());
            if (nested != null && seen.add(child.getKey())) {
                Boolean value = childValue(server, nested, node, seen);
                if (value != null) return child.getValue() ? value : !value;
            }
        }
        return null;
    }

    private static boolean granted(Object defaultValue, boolean op) {
        if (defaultValue == null) return op;
        return switch (String.valueOf(defaultValue).toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "")) {
            case "true" -> true;
            case "false" -> false;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> !op;
            default -> op;
        };
    }

    // ---- server entry points --------------------------------------------------------------------------------

    /** Reads plugin.yml from the jar or classes directory and constructs the plug-in's main class. */
    public Plugin loadPlugin(File jarOrClassesDir) {
        Map<?, ?> yaml = readPluginYml(jarOrClassesDir);
        String name = text(yaml.get("name"));
        String main = text(yaml.get("main"));
        if (name == null || main == null) {
            throw new IllegalArgumentException(jarOrClassesDir + ": plugin.yml needs a name and a main class");
        }
        List<String> authors = new ArrayList<>();
        if (yaml.get("author") != null) authors.add(text(yaml.get("author")));
        if (yaml.get("authors") instanceof List<?> listed) listed.forEach(author -> authors.add(text(author)));
        PluginDescriptionFile description = new PluginDescriptionFile(name, text(yaml.get("version")), main, authors);
        // As on Paper, a plug-in also sees the classes of the plug-ins it depends on that are already loaded.
        List<ClassLoader> dependencies = new ArrayList<>();
        for (String key : List.of("depend", "softdepend")) {
            if (!(yaml.get(key) instanceof List<?> named)) continue;
            named.stream().map(other -> plugins.getPlugin(text(other))).filter(other -> other != null)
                    .forEach(other -> dependencies.add(other.getClass().getClassLoader()));
        }
        URLClassLoader loader;
        try {
            URL jar = jarOrClassesDir.toURI().toURL();
            loader = new URLClassLoader(new URL[]{jar}, StandInServer.class.getClassLoader()) {
                @Override
                protected Class<?> findClass(String className) throws ClassNotFoundException {
                    try {
                        return super.findClass(className);
                    } catch (ClassNotFoundException missing) {
                        for (ClassLoader dependency : dependencies) {
                            try {
                                return dependency.loadClass(className);
                            } catch (ClassNotFoundException elsewhere) {
                                // not in this dependency either
                            }
                        }
                        throw missing;
                    }
                }
            };
        } catch (IOException error) {
            throw new IllegalArgumentException("Cannot open " + jarOrClassesDir, error);
        }
        PluginSetup setup = new PluginSetup(description, dataFolder(name), loader);
        JavaPlugin plugin = construct(setup, () -> Class.forName(main, true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance());
        plugins.add(plugin, setup.enabler());
        registerCommands(plugin, yaml.get("commands"));
        registerPermissions(yaml.get("permissions"));
        return plugin;
    }

    /** Starts the main thread and enables the stand-in plug-ins, then the loaded ones, in load order. */
    public void start() {
        synchronized (this) {
            if (started) throw new IllegalStateException("The stand-in server was already started");
            started = true;
        }
        scheduler.start();
        scheduler.callOnMain(() -> {
            plugins.plugins().forEach(plugins::enable);
            return null;
        });
    }

    /** Disables the plug-ins in reverse order, stops the main thread and the async pool, and forgets this server. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        if (scheduler.isRunning()) {
            scheduler.callOnMain(() -> {
                List<JavaPlugin> loaded = plugins.plugins();
                Collections.reverse(loaded);
                loaded.forEach(plugins::disablePlugin);
                return null;
            });
        }
        scheduler.shutdown();
        synchronized (PRINT_LOCK) {
            if (current == this) current = null;
        }
    }

    /** Runs one console line on the main thread and waits for it; "wait <ticks>" waits on the caller. */
    public void console(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        String[] words = trimmed.split("\\s+");
        if (words[0].equals("stop")) {
            stop();
            return;
        }
        if (words[0].equals("wait")) {
            long ticks = words.length == 2 && words[1].matches("\\d{1,9}") ? Long.parseLong(words[1]) : -1L;
            if (ticks < 0) {
                usage("wait <ticks>");
                return;
            }
            try {
                scheduler.await(ticks);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        try {
            scheduler.callOnMain(() -> {
                run(trimmed, words);
                return null;
            });
        } catch (RuntimeException error) {
            severe("Console line failed: " + trimmed, error);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File("run");
        Set<String> without = new LinkedHashSet<>();
        List<File> jars = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "--folder" -> folder = new File(args[++index]);
                case "--without" -> without.add(args[++index]);
                default -> jars.add(new File(args[index]));
            }
        }
        StandInServer server = new StandInServer(folder, System.out::println, without);
        for (File jar : jars) {
            try {
                server.loadPlugin(jar);
            } catch (RuntimeException error) {
                severe("Could not load " + jar, error);
            }
        }
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.strip().equals("stop")) break;
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    // ---- accessors for the Bukkit facade ---------------------------------------------------------------------

    public PluginManager pluginManager() {
        return plugins;
    }

    public BukkitScheduler scheduler() {
        return scheduler;
    }

    public ServicesManager servicesManager() {
        return services;
    }

    public ConsoleCommandSender consoleSender() {
        return console;
    }

    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    // ---- console verbs (on the main thread) -----------------------------------------------------------------

    private void run(String line, String[] words) {
        Matcher player = PLAYER_LINE.matcher(line);
        if (player.matches()) {
            String text = player.group(2);
            if (text.startsWith("/")) PlayerActions.command(player.group(1), text.substring(1));
            else PlayerActions.chat(player.group(1), text);
            return;
        }
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        if (words[0].equals("nta")) {
            dispatch(console, line);
            return;
        }
        try {
            verb(line, words);
        } catch (NumberFormatException error) {
            usage(USAGES.getOrDefault(words[0], line));
        }
    }

    private void verb(String line, String[] words) {
        String verb = words[0];
        int count = words.length;
        if (!USAGES.containsKey(verb)) {
            print("[server] Unknown console line: " + line);
            return;
        }
        boolean valid = switch (verb) {
            case "join", "quit", "op", "close", "tag" -> count == 2;
            case "perm", "click", "break", "give" -> count == 3 || count == 4;
            case "hit", "kill", "place", "fish", "craft", "eco" -> count == 3;
            case "move" -> count == 5 || count == 6;
            case "papi" -> count >= 3;
            default -> count >= 4 && (words[2].equals("meta") && count >= 5
                    || words[2].equals("node") && count <= 5);
        };
        if (!valid) {
            usage(USAGES.get(verb));
            return;
        }
        String name = words[1];
        switch (verb) {
            case "join" -> PlayerActions.join(name);
            case "quit" -> PlayerActions.quit(name);
            case "op" -> PlayerActions.op(name);
            case "perm" -> PlayerActions.perm(name, words[2], count == 3 || Boolean.parseBoolean(words[3]));
            case "click" -> PlayerActions.click(name, Integer.parseInt(words[2]), count == 4 ? words[3] : "left");
            case "close" -> PlayerActions.close(name);
            case "hit" -> PlayerActions.hit(name, words[2]);
            case "kill" -> PlayerActions.kill(name, words[2]);
            case "break" -> PlayerActions.breakBlock(name, words[2], count == 4 ? Integer.valueOf(words[3]) : null);
            case "place" -> PlayerActions.place(name, words[2]);
            case "fish" -> PlayerActions.fish(name, words[2]);
            case "craft" -> PlayerActions.craft(name, words[2]);
            case "move" -> PlayerActions.move(name, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), count == 6 ? words[5] : null);
            case "give" -> PlayerActions.give(name, words[2], count == 4 ? Integer.parseInt(words[3]) : 1);
            case "eco" -> {
                double amount = Double.parseDouble(words[2]);
                if (enabled(vault, "Vault")) vault.eco(name, amount);
            }
            case "tag" -> {
                if (enabled(combatLogX, "CombatLogX")) combatLogX.tag(name);
            }
            case "papi" -> {
                if (enabled(placeholderApi, "PlaceholderAPI")) placeholderApi.papi(name, rest(line, 2));
            }
            default -> {
                if (!enabled(luckPerms, "LuckPerms")) return;
                if (words[2].equals("meta")) luckPerms.meta(name, words[3], rest(line, 4));
                else luckPerms.node(name, words[3], count == 4 || Boolean.parseBoolean(words[4]));
            }
        }
    }

    private static boolean enabled(Plugin plugin, String name) {
        if (plugin != null && plugin.isEnabled()) return true;
        print("[server] " + name + " is not enabled");
        return false;
    }

    private static void usage(String usage) {
        print("[server] Usage: " + usage);
    }

    /** The line after its first n words. */
    private static String rest(String line, int words) {
        String remaining = line;
        for (int index = 0; index < words; index++) remaining = remaining.strip().replaceFirst("^\\S+", "");
        return remaining.strip();
    }

    // ---- loading ------------------------------------------------------------------------------------------------

    private File dataFolder(String pluginName) {
        return new File(new File(folder, "plugins"), pluginName);
    }

    private <T extends JavaPlugin> T builtIn(String name, Class<T> type, Callable<T> constructor) {
        PluginSetup setup = new PluginSetup(new PluginDescriptionFile(name, "1.0", type.getName(), List.of()),
                dataFolder(name), null);
        T plugin = construct(setup, constructor);
        plugins.add(plugin, setup.enabler());
        return plugin;
    }

    private static <T extends JavaPlugin> T construct(PluginSetup setup, Callable<T> constructor) {
        try {
            return PluginSetup.construct(setup, constructor);
        } catch (InvocationTargetException error) {
            throw new IllegalStateException("Could not construct " + setup.description().getMain(), error.getCause());
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Could not construct " + setup.description().getMain(), error);
        }
    }

    private static Map<?, ?> readPluginYml(File jarOrClassesDir) {
        String text;
        try {
            if (jarOrClassesDir.isDirectory()) {
                text = Files.readString(new File(jarOrClassesDir, "plugin.yml").toPath(), StandardCharsets.UTF_8);
            } else {
                try (JarFile jar = new JarFile(jarOrClassesDir)) {
                    if (jar.getEntry("plugin.yml") == null) {
                        throw new IllegalArgumentException(jarOrClassesDir + " has no plugin.yml");
                    }
                    try (InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (IOException error) {
            throw new IllegalArgumentException("Cannot read plugin.yml from " + jarOrClassesDir, error);
        }
        Object yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (!(yaml instanceof Map<?, ?> map)) throw new IllegalArgumentException(jarOrClassesDir + ": invalid plugin.yml");
        return map;
    }

    private void registerCommands(JavaPlugin plugin, Object section) {
        if (!(section instanceof Map<?, ?> declared)) return;
        for (Map.Entry<?, ?> entry : declared.entrySet()) {
            String name = text(entry.getKey());
            Map<?, ?> spec = entry.getValue() instanceof Map<?, ?> map ? map : Map.of();
            String usage = spec.get("usage") == null ? "/" + name : text(spec.get("usage"));
            RegisteredCommand registered = new RegisteredCommand(new PluginCommand(name, plugin),
                    text(spec.get("permission")), text(spec.get("permission-message")), usage);
            // Only the bare label and aliases are registered, and the first plug-in to claim a
            // label keeps it; no plugin:label fallback form is added as Bukkit's command map does,
            // so such lines are unknown here.
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), registered);
            List<Object> aliases = new ArrayList<>();
            if (spec.get("aliases") instanceof List<?> listed) aliases.addAll(listed);
            else if (spec.get("aliases") != null) aliases.add(spec.get("aliases"));
            for (Object alias : aliases) commands.putIfAbsent(text(alias).toLowerCase(Locale.ROOT), registered);
        }
    }

    private void registerPermissions(Object section) {
        if (!(section instanceof Map<?, ?> declared)) return;
        for (Map.Entry<?, ?> entry : declared.entrySet()) {
            Map<?, ?> spec = entry.getValue() instanceof Map<?, ?> map ? map : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (spec.get("children") instanceof Map<?, ?> map) {
                map.forEach((child, value) -> children.put(text(child).toLowerCase(Locale.ROOT),
                        !(value instanceof Boolean bool) || bool));
            } else if (spec.get("children") instanceof List<?> list) {
                list.forEach(child -> children.put(text(child).toLowerCase(Locale.ROOT), true));
            }
            permissions.putIfAbsent(text(entry.getKey()).toLowerCase(Locale.ROOT),
                    new PermissionSpec(spec.get("default"), children));
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
