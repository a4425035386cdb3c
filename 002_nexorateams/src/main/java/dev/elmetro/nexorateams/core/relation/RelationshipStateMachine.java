/*
 * Validates relation changes. canTransition refuses staying on the same type and refuses ALLY to
 * ENEMY, and transition returns the target or throws.
 */
package dev.elmetro.nexorateams.core.relation;

import dev.elmetro.nexorateams.api.model.RelationType;

/** Rejects no-op relation changes and direct changes from ally to enemy. */
public final class RelationshipStateMachine {
    public boolean canTransition(RelationType from, RelationType to) {
        if (from == to) return false;
        // ENEMY to ALLY is still allowed directly, since only this direction is refused.
        if (from == RelationType.ALLY && to == RelationType.ENEMY) return false;
        return true;
    }

    public RelationType transition(RelationType from, RelationType to) {
        if (!canTransition(from, to)) {
            throw new IllegalStateException("Relationship transition requires an intermediate neutral state");
        }
        return to;
    }
}
