// Stand-in for Bukkit's org.bukkit.permissions.Permissible: something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);

    boolean isOp();
}
