/*
 * Expects HomeTeleportPolicy.changedBlock to report movement when the block x, y or z or the world
 * id differs from the start, comparing world ids by value rather than by reference.
 */
package dev.elmetro.nexorateams.core.teleport;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HomeTeleportPolicyTest {
    @Test
    void onlyLeavingTheBlockOrTheWorldCountsAsMovement() {
        UUID world = UUID.randomUUID();
        HomeTeleportPolicy.BlockPosition start = new HomeTeleportPolicy.BlockPosition(world, 10, 64, -3);
        // An equal but distinct world id, as a fresh Location lookup gives.
        UUID sameWorld = UUID.fromString(world.toString());
        assertFalse(HomeTeleportPolicy.changedBlock(start, new HomeTeleportPolicy.BlockPosition(sameWorld, 10, 64, -3)));
        // Each following case shifts exactly one coordinate by one block, or swaps the world, and
        // must count as movement.
        assertTrue(HomeTeleportPolicy.changedBlock(start, new HomeTeleportPolicy.BlockPosition(world, 11, 64, -3)));
        assertTrue(HomeTeleportPolicy.changedBlock(start, new HomeTeleportPolicy.BlockPosition(world, 10, 65, -3)));
        assertTrue(HomeTeleportPolicy.changedBlock(start, new HomeTeleportPolicy.BlockPosition(world, 10, 64, -4)));
        assertTrue(HomeTeleportPolicy.changedBlock(start, new HomeTeleportPolicy.BlockPosition(UUID.randomUUID(), 10, 64, -3)));
    }
}
