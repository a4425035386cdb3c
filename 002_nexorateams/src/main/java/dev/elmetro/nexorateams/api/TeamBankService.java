/*
 * Asynchronous team bank contract: read a balance, deposit or withdraw on behalf of an acting
 * player, and page through ledger entries returned as BankTransactionView records.
 */
package dev.elmetro.nexorateams.api;

import dev.elmetro.nexorateams.api.model.BankTransactionView;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Bank operations exposed through the facade.
 */
public interface TeamBankService {
    /**
     * The balance is a BigDecimal, so amounts keep exact decimal scale instead of floating-point
     * rounding.
     */
    CompletionStage<BigDecimal> balance(UUID teamId);

    CompletionStage<BankTransactionView> deposit(
        UUID teamId,
        UUID actorId,
        BigDecimal amount,
        String clientReference);

    CompletionStage<BankTransactionView> withdraw(
        UUID teamId,
        UUID actorId,
        BigDecimal amount,
        String clientReference);

    CompletionStage<List<BankTransactionView>> ledger(UUID teamId, int page, int pageSize);
}
