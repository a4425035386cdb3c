// Stand-in for Paper's org.bukkit.scoreboard.Team: a scoreboard team with a prefix and entries.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Team {
    String getName();

    Component prefix();

    void prefix(Component prefix);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    Set<String> getEntries();

    void unregister();
}
