// Stand-in for Paper's org.bukkit.SoundCategory: the volume channel of a sound.
package org.bukkit;

public enum SoundCategory {
    PLAYERS
}
