// Stand-in for Paper's org.bukkit.Chunk: a loaded chunk (only its completion is awaited).
package org.bukkit;

public interface Chunk {
}
