// Stand-in for Paper's org.bukkit.profile.PlayerTextures: the skin of a player profile.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skinUrl);
}
