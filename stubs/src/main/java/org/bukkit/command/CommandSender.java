// Stand-in for Paper's org.bukkit.command.CommandSender: an adventure Audience that has a name and permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();
}
