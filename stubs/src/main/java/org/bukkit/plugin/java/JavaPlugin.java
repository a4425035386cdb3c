// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plug-in's main class; the stand-in server's loader
// provides its plugin.yml, data folder and jar before the subclass constructor body runs.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.PluginSetup;
import standin.StandInServer;

/**
 * Lacks Bukkit's getServer, onLoad and config methods such as getConfig and saveDefaultConfig.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginSetup setup;
    private final Logger logger;
    private volatile boolean enabled;

    public JavaPlugin() {
        PluginSetup current = PluginSetup.initializing();
        if (current == null) {
            throw new IllegalStateException("JavaPlugin can only be constructed by the stand-in server's plugin loader");
        }
        this.setup = current;
        this.logger = StandInServer.pluginLogger(current.description().getName());
        current.enabler(this::setEnabled);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** isEnabled() turns false before onDisable runs. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return setup.description().getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return setup.dataFolder();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return setup.description();
    }

    public PluginCommand getCommand(String name) {
        // Bukkit retries under the plug-in name prefix, as name:command, when the plain name
        // belongs to another plug-in; this stub makes one lookup only.
        PluginCommand command = StandInServer.pluginCommand(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Reads from the plug-in's own jar or classes directory only; null when absent. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        if (setup.resources() == null) return null;
        try {
            URL url = setup.resources().findResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException error) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        }
        File outFile = new File(getDataFolder(), path);
        try (in) {
            File outDir = outFile.getParentFile();
            if (outDir != null) Files.createDirectories(outDir.toPath());
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, error);
        }
    }
}
