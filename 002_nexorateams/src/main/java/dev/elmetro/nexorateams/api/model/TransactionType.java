/*
 * Kinds of ledger entry; BankTransactionView carries one per entry alongside its success flag.
 */
package dev.elmetro.nexorateams.api.model;

public enum TransactionType {
    DEPOSIT,
    WITHDRAWAL,
    ADMIN_ADD,
    ADMIN_REMOVE,
    CREATION_COST,
    UPGRADE_PURCHASE,
    TELEPORT_COST,
    BOUNTY_CREATE,
    BOUNTY_REWARD,
    REFUND,
    MIGRATION,
    SYSTEM_ADJUSTMENT
}
