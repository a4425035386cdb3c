// Stand-in for Paper's org.bukkit.event.block.Action: how a player interacted.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
