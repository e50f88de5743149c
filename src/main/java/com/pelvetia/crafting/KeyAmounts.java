/*
 * Checked long arithmetic on amounts tied to an AEKey. Each operation returns the exact result or
 * throws AmountOverflowException carrying the key and the true result computed as a BigInteger, so
 * the report shows the intended value rather than a wrapped one. Adds into a KeyCounter or a plain
 * map are delegated to KeyCounterOps.
 */
package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.math.BigInteger;

public final class KeyAmounts {
	private KeyAmounts() {
	}

	/**
	 * E.g. current Long.MAX_VALUE plus 1 throws and reports 9223372036854775808.
	 */
	public static long add(AEKey what, long currentAmount, long change) {
		try {
			return Math.addExact(currentAmount, change);
		} catch (ArithmeticException e) {
			throw new AmountOverflowException(what, BigInteger.valueOf(currentAmount).add(BigInteger.valueOf(change)));
		}
	}

	public static void addTo(KeyCounter counter, AEKey what, long change) {
		KeyCounterOps.addChecked(counter, what, change);
	}

	/**
	 * Unlike the other methods here, overflow surfaces as a plain ArithmeticException, with the
	 * map entry already restored.
	 */
	public static <K> void addExact(Object2LongOpenHashMap<K> values, K key, long delta) {
		KeyCounterOps.addExact(values, key, delta);
	}

	/**
	 * The map is changed before the check, because addTo returns the previous value. On overflow
	 * the entry holds the wrapped sum, and adding -delta wraps it back: previous Long.MAX_VALUE
	 * plus 1 is stored as Long.MIN_VALUE, then minus 1 restores Long.MAX_VALUE before the throw.
	 */
	public static void addTo(Object2LongLinkedOpenHashMap<AEKey> values, AEKey key, long delta) {
		long previous = values.addTo(key, delta);
		try {
			Math.addExact(previous, delta);
		} catch (ArithmeticException e) {
			values.addTo(key, -delta);
			throw new AmountOverflowException(key, BigInteger.valueOf(previous).add(BigInteger.valueOf(delta)));
		}
	}

	public static long multiply(AEKey what, long amount, long times) {
		try {
			return Math.multiplyExact(amount, times);
		} catch (ArithmeticException e) {
			throw new AmountOverflowException(what, BigInteger.valueOf(amount).multiply(BigInteger.valueOf(times)));
		}
	}

	public static long subtract(AEKey what, long currentAmount, long change) {
		try {
			return Math.subtractExact(currentAmount, change);
		} catch (ArithmeticException e) {
			throw new AmountOverflowException(what, BigInteger.valueOf(currentAmount).subtract(BigInteger.valueOf(change)));
		}
	}
}
