// Stand-in for Bukkit's org.bukkit.event.HandlerList: one instance per event class that declares a static
// getHandlerList(); the stand-in server keys its listener registrations by this instance.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {
    }
}
