// Stand-in for Paper's org.bukkit.entity.Player: an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    void setOp(boolean value);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    Component playerListName();

    void playerListName(Component name);

    Scoreboard getScoreboard();

    /** Runs a command line (without the slash) as this player. */
    boolean performCommand(String command);

    void updateInventory();
}
