/*
 * Checks whether an archived team can be restored, reporting a clash when its normalized name or
 * tag is taken and one entry for each former member already assigned to a team.
 */
package dev.elmetro.nexorateams.core.archive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class RestorationConflictDetector {
    public List<String> detect(String normalizedName, String normalizedTag, Collection<UUID> formerMembers, Set<String> usedNames, Set<String> usedTags, Set<UUID> assignedPlayers) {
        List<String> conflicts = new ArrayList<>();
        if (usedNames.contains(normalizedName)) conflicts.add("TEAM_NAME_IN_USE");
        if (usedTags.contains(normalizedTag)) conflicts.add("TEAM_TAG_IN_USE");
        // An empty result means no conflicts.
        formerMembers.stream().filter(assignedPlayers::contains).forEach(id -> conflicts.add("MEMBER_ASSIGNED:" + id));
        return List.copyOf(conflicts);
    }
}
