// Stand-in for Paper's org.bukkit.profile.PlayerProfile: a player profile and its textures.
package org.bukkit.profile;

public interface PlayerProfile {
    /** Returns a copy; changes take effect through {@link #setTextures(PlayerTextures)}. */
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
