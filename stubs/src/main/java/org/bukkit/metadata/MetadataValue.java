// Stand-in for Paper's org.bukkit.metadata.MetadataValue: one metadata value.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
