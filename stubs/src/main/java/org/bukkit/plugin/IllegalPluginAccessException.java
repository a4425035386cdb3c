// Stand-in for Bukkit's org.bukkit.plugin.IllegalPluginAccessException: a disabled plug-in tried to register a task or
// listener, or an event class has no static getHandlerList().
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
