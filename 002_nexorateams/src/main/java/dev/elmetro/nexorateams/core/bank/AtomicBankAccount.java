/*
 * Holds a team balance as a BigDecimal at a fixed scale, with deposits, withdrawals and reads
 * serialized by one lock so each read-modify-write is atomic.
 */
package dev.elmetro.nexorateams.core.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.locks.ReentrantLock;

public final class AtomicBankAccount {
    private final ReentrantLock lock = new ReentrantLock();
    private final int scale;
    private BigDecimal balance;

    public AtomicBankAccount(BigDecimal initial, int scale) {
        this.scale = scale;
        // The starting balance is rounded to the same scale as every later amount, so sums and
        // comparisons stay on one scale.
        this.balance = normalize(initial);
    }

    public BigDecimal deposit(BigDecimal amount) {
        validate(amount);
        lock.lock();
        try { return balance = balance.add(normalize(amount)); }
        finally { lock.unlock(); }
    }

    public BigDecimal withdraw(BigDecimal amount) {
        validate(amount);
        lock.lock();
        try {
            BigDecimal normalized = normalize(amount);
            // The amount is rounded before the check, so with scale 2 a withdrawal of 10.005
            // rounds half-even to 10.00 and needs only 10.00 in the account.
            if (balance.compareTo(normalized) < 0) throw new IllegalStateException("Insufficient team funds");
            return balance = balance.subtract(normalized);
        } finally { lock.unlock(); }
    }

    public BigDecimal balance() {
        lock.lock();
        try { return balance; } finally { lock.unlock(); }
    }

    private BigDecimal normalize(BigDecimal value) {
        return value.setScale(scale, RoundingMode.HALF_EVEN);
    }

    private void validate(BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) throw new IllegalArgumentException("Amount must be positive");
    }
}
