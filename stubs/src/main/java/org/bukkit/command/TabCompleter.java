// Stand-in for Bukkit's org.bukkit.command.TabCompleter: suggests arguments for a command.
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
