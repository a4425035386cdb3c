package dev.elmetro.nexorateams.api.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Ledger entry projection.
 */
public record BankTransactionView(
    UUID id,
    UUID teamId,
    UUID actorId,
    TransactionType type,
    BigDecimal amount,
    BigDecimal balanceBefore,
    BigDecimal balanceAfter,
    String serverId,
    Instant createdAt,
    String reason,
    String externalReference,
    boolean successful) {
}
