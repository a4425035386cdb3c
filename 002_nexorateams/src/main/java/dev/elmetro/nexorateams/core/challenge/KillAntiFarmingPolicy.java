/*
 * Screens kills for kill challenges and remembers accepted victims per team, challenge and victim
 * in instance memory. evaluate runs the stateless rejections first, then the uniqueness and
 * cooldown checks against stored state. Only an ACCEPTED result writes state, so rejected kills
 * never extend a cooldown. evaluate is synchronized, so concurrent calls read and update both
 * collections together.
 */
package dev.elmetro.nexorateams.core.challenge;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Anti-farming rules for kill challenges, remembering accepted victims per team and challenge. */
public final class KillAntiFarmingPolicy {
    public enum Status {
        ACCEPTED,
        INVALID_KILLER,
        SUICIDE,
        TEAMMATE,
        ALLY,
        VICTIM_TOO_NEW,
        REPEATED_VICTIM,
        ALREADY_COUNTED_UNIQUE
    }

    public record Config(
            Duration repeatedVictimCooldown,
            Duration minimumVictimAccountAge,
            boolean countAllyKills) {
        /**
         * Both durations must be non-null and non-negative; zero is allowed, and a zero minimum
         * age turns the age check off.
         */
        public Config {
            repeatedVictimCooldown = requireDuration(repeatedVictimCooldown, "repeated-victim cooldown");
            minimumVictimAccountAge = requireDuration(minimumVictimAccountAge, "minimum victim account age");
        }

        private static Duration requireDuration(Duration duration, String name) {
            Objects.requireNonNull(duration, name);
            if (duration.isNegative()) {
                throw new IllegalArgumentException(name + " cannot be negative");
            }
            return duration;
        }
    }

    public record Context(
            UUID teamId,
            String challengeId,
            UUID killerId,
            UUID victimId,
            boolean validKiller,
            boolean teammate,
            boolean ally,
            Optional<Duration> victimAccountAge,
            Instant occurredAt) {
        public Context {
            Objects.requireNonNull(teamId, "team id");
            // The id is trimmed, so padded and unpadded ids share the same remembered victims.
            challengeId = Objects.requireNonNull(challengeId, "challenge id").trim();
            if (challengeId.isEmpty()) throw new IllegalArgumentException("challenge id cannot be blank");
            Objects.requireNonNull(killerId, "killer id");
            Objects.requireNonNull(victimId, "victim id");
            victimAccountAge = Objects.requireNonNull(victimAccountAge, "victim account age");
            Objects.requireNonNull(occurredAt, "occurred at");
        }
    }

    private record VictimKey(UUID teamId, String challengeId, UUID victimId) {
    }

    /**
     * Entries are only ever added, so a victim's last accepted time and unique mark last as long
     * as this object.
     */
    private final Map<VictimKey, Instant> lastAcceptedKill = new HashMap<>();
    private final Set<VictimKey> uniqueVictims = new HashSet<>();

    public synchronized Status evaluate(
            Context context,
            Config config,
            boolean uniqueChallenge) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(config, "config");
        if (!context.validKiller()) return Status.INVALID_KILLER;
        if (context.killerId().equals(context.victimId())) return Status.SUICIDE;
        if (context.teammate()) return Status.TEAMMATE;
        if (context.ally() && !config.countAllyKills()) return Status.ALLY;
        // An unknown account age passes; only a known age below the minimum is rejected.
        if (!config.minimumVictimAccountAge().isZero()
                && context.victimAccountAge()
                .map(age -> age.compareTo(config.minimumVictimAccountAge()) < 0)
                .orElse(false)) {
            return Status.VICTIM_TOO_NEW;
        }

        final VictimKey key = new VictimKey(context.teamId(), context.challengeId(), context.victimId());
        // For unique challenges a victim counts once per team and challenge. This check comes
        // before the cooldown, so such repeats report ALREADY_COUNTED_UNIQUE.
        if (uniqueChallenge && uniqueVictims.contains(key)) {
            return Status.ALREADY_COUNTED_UNIQUE;
        }
        final Instant lastAccepted = lastAcceptedKill.get(key);
        // The cooldown runs from the last accepted kill and its end is exclusive: with a 10-minute
        // cooldown, a kill 9 minutes later is REPEATED_VICTIM and one exactly 10 minutes later is
        // accepted.
        if (lastAccepted != null
                && context.occurredAt().isBefore(lastAccepted.plus(config.repeatedVictimCooldown()))) {
            return Status.REPEATED_VICTIM;
        }

        lastAcceptedKill.put(key, context.occurredAt());
        if (uniqueChallenge) uniqueVictims.add(key);
        return Status.ACCEPTED;
    }
}
