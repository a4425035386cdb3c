/*
 * Turns a team's bank ledger events into challenge progress: only successful, first-seen,
 * player-made deposits can add progress, and only the part of the running net balance above its
 * previous peak counts. Per-team net and peak are kept in memory, while transaction ids are
 * remembered across all teams; both public methods are synchronized.
 */
package dev.elmetro.nexorateams.core.challenge;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Engine-independent net-deposit authority enforcing withdrawal exclusions and no-withdraw-rebuy farming. */
public final class BankDepositAntiLoopPolicy {
    public enum TransactionType { DEPOSIT, WITHDRAWAL }
    public enum Origin { PLAYER, ADMINISTRATOR, MIGRATION, REFUND, SYSTEM_ADJUSTMENT }
    public enum Status { CREDITED, ACCEPTED_NO_NEW_PROGRESS, EXCLUDED, DUPLICATE, FAILED }

    public record LedgerEvent(UUID teamId, UUID transactionId, TransactionType type, Origin origin, BigDecimal amount, boolean successful) {
        public LedgerEvent {
            Objects.requireNonNull(teamId, "team id");
            Objects.requireNonNull(transactionId, "transaction id");
            Objects.requireNonNull(type, "transaction type");
            Objects.requireNonNull(origin, "origin");
            amount = Objects.requireNonNull(amount, "amount").stripTrailingZeros();
            if (amount.signum() <= 0) throw new IllegalArgumentException("amount must be positive");
        }
    }

    public record Result(Status status, BigDecimal progressDelta, BigDecimal netContribution, BigDecimal creditedHighWater) {}

    private static final class State {
        private BigDecimal net = BigDecimal.ZERO;
        private BigDecimal highWater = BigDecimal.ZERO;
    }

    private final Map<UUID, State> states = new HashMap<>();
    private final Set<UUID> processedTransactions = new HashSet<>();

    /** Restores persisted net progress without crediting historical repeated deposits twice. */
    public synchronized void seed(UUID teamId, BigDecimal netContribution, BigDecimal creditedHighWater) {
        Objects.requireNonNull(teamId, "team id");
        BigDecimal net = nonNegative(netContribution, "net contribution");
        BigDecimal highWater = nonNegative(creditedHighWater, "credited high water");
        // Seeding keeps the peak at least as high as the net, so progress resumes only once net
        // passes both values.
        State state = states.computeIfAbsent(teamId, ignored -> new State());
        state.net = net;
        state.highWater = highWater.max(net);
    }

    public synchronized Result apply(LedgerEvent event) {
        Objects.requireNonNull(event, "event");
        State state = states.computeIfAbsent(event.teamId(), ignored -> new State());
        if (!event.successful()) return result(Status.FAILED, BigDecimal.ZERO, state);
        // The id is recorded only after the failure check, so a failed attempt can be retried
        // under the same id, while events from excluded origins still consume their id.
        if (!processedTransactions.add(event.transactionId())) return result(Status.DUPLICATE, BigDecimal.ZERO, state);
        if (event.origin() != Origin.PLAYER) return result(Status.EXCLUDED, BigDecimal.ZERO, state);
        if (event.type() == TransactionType.WITHDRAWAL) {
            // Net never drops below zero, so withdrawing more than was deposited cannot set up
            // extra credit later.
            state.net = state.net.subtract(event.amount()).max(BigDecimal.ZERO);
            return result(Status.ACCEPTED_NO_NEW_PROGRESS, BigDecimal.ZERO, state);
        }
        state.net = state.net.add(event.amount());
        // Example: deposit 100 gives net 100 and credits 100; withdraw 60 leaves net 40;
        // depositing 60 returns net to 100 with no credit; a further 30 credits only 30.
        BigDecimal delta = state.net.subtract(state.highWater).max(BigDecimal.ZERO);
        if (delta.signum() > 0) state.highWater = state.net;
        return result(delta.signum() > 0 ? Status.CREDITED : Status.ACCEPTED_NO_NEW_PROGRESS, delta, state);
    }

    private static Result result(Status status, BigDecimal delta, State state) {
        // Trailing zeros are stripped so equal amounts such as 5.00 and 5 come back in the same
        // form.
        return new Result(status, delta.stripTrailingZeros(), state.net.stripTrailingZeros(), state.highWater.stripTrailingZeros());
    }

    private static BigDecimal nonNegative(BigDecimal value, String label) {
        Objects.requireNonNull(value, label);
        if (value.signum() < 0) throw new IllegalArgumentException(label + " cannot be negative");
        return value.stripTrailingZeros();
    }
}
