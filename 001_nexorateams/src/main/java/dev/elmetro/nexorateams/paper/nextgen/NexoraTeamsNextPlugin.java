/*
 * Plugin entry point that passes a fixed edition label to the shared base plugin class.
 */
package dev.elmetro.nexorateams.paper.nextgen;

import dev.elmetro.nexorateams.paper.NexoraTeamsPlugin;

public final class NexoraTeamsNextPlugin extends NexoraTeamsPlugin {
	public NexoraTeamsNextPlugin() {
		super("Next / Java 25");
	}
}
