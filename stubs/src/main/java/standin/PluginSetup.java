// Stand-in server: what a JavaPlugin under construction reads before its subclass constructor body runs (the loader
// sets it for the constructing thread just before newInstance()).
package standin;

import java.io.File;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginSetup {
    private static final ThreadLocal<PluginSetup> INITIALIZING = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final URLClassLoader resources;
    private Consumer<Boolean> enabler;

    PluginSetup(PluginDescriptionFile description, File dataFolder, URLClassLoader resources) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
    }

    /** The setup of the plug-in being constructed on this thread, or null outside the loader. */
    public static PluginSetup initializing() {
        return INITIALIZING.get();
    }

    static <T extends JavaPlugin> T construct(PluginSetup setup, Callable<T> constructor) throws Exception {
        INITIALIZING.set(setup);
        try {
            return constructor.call();
        } finally {
            INITIALIZING.remove();
        }
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** The class loader over the plug-in's own jar or classes directory; null for the built-in stand-in plug-ins. */
    public URLClassLoader resources() {
        return resources;
    }

    /** JavaPlugin hands over its setEnabled here; the server enables and disables the plug-in through it. */
    public void enabler(Consumer<Boolean> enabler) {
        this.enabler = enabler;
    }

    Consumer<Boolean> enabler() {
        return enabler;
    }
}
