// Stand-in server: the scoreboards behind org.bukkit.scoreboard.{ScoreboardManager, Scoreboard, Team}.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Keeps teams by name, with each entry in at most one team, on a single main scoreboard.
 */
public final class StandInScoreboard implements Scoreboard {
    private final Map<String, TeamEntry> teams = new LinkedHashMap<>();

    @Override
    public Team getEntryTeam(String entry) {
        for (TeamEntry team : teams.values()) {
            if (team.entries.contains(entry)) {
                return team;
            }
        }
        return null;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        // No null check on the name here, unlike Bukkit.
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        TeamEntry team = new TeamEntry(name);
        teams.put(name, team);
        return team;
    }

    /** The server's scoreboard manager: one main scoreboard. */
    public static final class Manager implements ScoreboardManager {
        private final StandInScoreboard main = new StandInScoreboard();

        @Override
        public Scoreboard getMainScoreboard() {
            return main;
        }
    }

    private final class TeamEntry implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();

        private TeamEntry(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Component prefix() {
            return prefix;
        }

        @Override
        public void prefix(Component prefix) {
            this.prefix = prefix == null ? Component.empty() : prefix;
        }

        /** An entry belongs to one team per scoreboard, so it leaves its old team. */
        @Override
        public void addEntry(String entry) {
            teams.values().forEach(team -> team.entries.remove(entry));
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public Set<String> getEntries() {
            return Set.copyOf(entries);
        }

        /**
         * Only drops the team from the map; its methods keep working afterwards, where Bukkit
         * throws IllegalStateException.
         */
        @Override
        public void unregister() {
            teams.remove(name, this);
        }
    }
}
