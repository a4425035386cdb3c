// Stand-in for Paper's org.bukkit.scoreboard.Scoreboard: a set of named teams.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getEntryTeam(String entry);

    Team getTeam(String name);

    Team registerNewTeam(String name);
}
