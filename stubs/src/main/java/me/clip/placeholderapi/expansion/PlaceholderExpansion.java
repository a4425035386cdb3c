// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: answers
// %<identifier>_<params>% once registered with the stand-in PlaceholderAPI plug-in.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

import standin.StandInPlaceholderAPI;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** False when the stand-in PlaceholderAPI is not enabled. */
    public boolean register() {
        return StandInPlaceholderAPI.register(this);
    }
}
