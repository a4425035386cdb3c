// Stand-in for Paper's org.bukkit.scoreboard.ScoreboardManager: gives the main scoreboard.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
