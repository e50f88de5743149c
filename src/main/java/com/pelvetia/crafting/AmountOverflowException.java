package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;

/** Raised when an amount for a key exceeds the supported long range. */
public final class AmountOverflowException extends ArithmeticException {
    /**
     * Holds the exact out-of-range amount, which cannot fit in a long. As an ArithmeticException,
     * it is caught by handlers for that type.
     */
    private final AEKey key;
    private final BigInteger amount;

    public AmountOverflowException(AEKey key, BigInteger amount) {
        super("Amount for " + key + " exceeds the supported range: " + amount);
        this.key = key;
        this.amount = amount;
    }

    public AEKey getKey() {
        return key;
    }

    public BigInteger getAmount() {
        return amount;
    }
}
