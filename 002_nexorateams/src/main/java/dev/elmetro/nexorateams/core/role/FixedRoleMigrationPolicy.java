/*
 * Maps legacy members onto OWNER, ADMIN and MEMBER. Everyone starts as MEMBER and the named
 * primary owner becomes OWNER. Other owner-named members fill the remaining owner seats by rank,
 * and those left over compete with admin-named members for admin seats. Ranking orders by higher
 * weight, then earlier joinedAt, then id string. Warnings count the candidates turned away by each
 * limit.
 */
package dev.elmetro.nexorateams.core.role;

import dev.elmetro.nexorateams.api.model.FixedTeamRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Converts arbitrary legacy role names into the fixed Owner-Admin-Member model. */
public final class FixedRoleMigrationPolicy {
    private FixedRoleMigrationPolicy() {
    }

    public static Result migrate(List<LegacyMember> members, UUID primaryOwner, int maximumOwners, int maximumAdmins) {
        // Owner seats are clamped to 1..2 and admin seats to 0..3, whatever is configured.
        int ownerLimit = Math.max(1, Math.min(2, maximumOwners));
        int adminLimit = Math.max(0, Math.min(3, maximumAdmins));
        Comparator<LegacyMember> rank = Comparator.comparingInt(LegacyMember::weight).reversed()
                .thenComparingLong(LegacyMember::joinedAt)
                .thenComparing(member -> member.playerId().toString());
        // A later put replaces the MEMBER default, so OWNER and ADMIN overwrite it, and members
        // repeating a playerId share one entry.
        Map<UUID, FixedTeamRole> assignments = new LinkedHashMap<>();
        members.forEach(member -> assignments.put(member.playerId(), FixedTeamRole.MEMBER));
        LegacyMember primary = members.stream().filter(member -> member.playerId().equals(primaryOwner))
                .findFirst().orElse(null);
        // A primaryOwner not found in members is skipped, and its seat goes to another owner
        // candidate.
        if (primary != null) assignments.put(primary.playerId(), FixedTeamRole.OWNER);
        List<LegacyMember> ownerCandidates = members.stream()
                .filter(member -> !member.playerId().equals(primaryOwner) && isLegacyOwner(member.roleName()))
                .sorted(rank).toList();
        // Example: a limit of 2 with the primary present leaves one extra seat, so three legacy
        // owners yield one more OWNER and two admin candidates.
        int additionalOwners = primary == null ? ownerLimit : ownerLimit - 1;
        for (int index = 0; index < Math.min(additionalOwners, ownerCandidates.size()); index++) {
            assignments.put(ownerCandidates.get(index).playerId(), FixedTeamRole.OWNER);
        }
        // Owners beyond the owner limit fall back to admin candidates.
        List<LegacyMember> adminCandidates = new ArrayList<>();
        if (ownerCandidates.size() > additionalOwners) {
            adminCandidates.addAll(ownerCandidates.subList(Math.max(0, additionalOwners), ownerCandidates.size()));
        }
        members.stream().filter(member -> !member.playerId().equals(primaryOwner) && isLegacyAdmin(member.roleName()))
                .forEach(adminCandidates::add);
        // distinct drops repeated records before sorting, so overflow owners compete with admins
        // purely by rank.
        adminCandidates = adminCandidates.stream().distinct().sorted(rank).toList();
        for (int index = 0; index < Math.min(adminLimit, adminCandidates.size()); index++) {
            assignments.put(adminCandidates.get(index).playerId(), FixedTeamRole.ADMIN);
        }
        List<String> warnings = new ArrayList<>();
        // This count is taken before admin seats are filled, so an overflow owner who becomes
        // ADMIN is still counted here.
        if (ownerCandidates.size() > additionalOwners) {
            warnings.add((ownerCandidates.size() - additionalOwners) + " legacy owner role(s) exceeded the owner limit");
        }
        if (adminCandidates.size() > adminLimit) {
            warnings.add((adminCandidates.size() - adminLimit) + " legacy elevated role(s) exceeded the admin limit");
        }
        return new Result(Map.copyOf(assignments), List.copyOf(warnings));
    }

    private static boolean isLegacyOwner(String name) {
        String normalized = normalize(name);
        return normalized.equals("OWNER") || normalized.equals("CO_OWNER") || normalized.equals("COOWNER");
    }

    private static boolean isLegacyAdmin(String name) {
        String normalized = normalize(name);
        return normalized.equals("ADMIN") || normalized.equals("CAPTAIN") || normalized.equals("OFFICER");
    }

    private static String normalize(String value) {
        // Null becomes empty, and case, outer whitespace, hyphens and spaces are normalised, so "
        // co-owner " matches CO_OWNER.
        return value == null ? "" : value.strip().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    public record LegacyMember(UUID playerId, String roleName, int weight, long joinedAt) {
    }

    public record Result(Map<UUID, FixedTeamRole> assignments, List<String> warnings) {
    }
}
