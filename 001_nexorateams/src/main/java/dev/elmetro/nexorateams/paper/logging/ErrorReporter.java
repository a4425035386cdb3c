package dev.elmetro.nexorateams.paper.logging;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/** Logs failures that stop the plugin. */
public final class ErrorReporter {
    private final JavaPlugin plugin;

    public ErrorReporter(JavaPlugin plugin) { this.plugin = plugin; }

    public void report(String context, Throwable error) {
        Throwable cause = error;
        // Futures wrap the real failure; a wrapper without a cause is logged as it is.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        plugin.getLogger().log(Level.SEVERE, context, cause);
    }
}
