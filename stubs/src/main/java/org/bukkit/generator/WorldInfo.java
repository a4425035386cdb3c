// Stand-in for Paper's org.bukkit.generator.WorldInfo: a world's name, id and height.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();

    int getMinHeight();
}
