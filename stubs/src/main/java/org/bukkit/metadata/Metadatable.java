// Stand-in for Paper's org.bukkit.metadata.Metadatable: an object that carries plug-in metadata.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    void setMetadata(String key, MetadataValue value);

    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);
}
