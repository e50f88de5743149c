/*
 * Adds to KeyCounter entries and reads back the amount held before the add. It does this through a
 * method handle, built once at class load, into the counter's internal per-key records. With that
 * previous amount, addChecked detects overflow after the fact and undoes it. The other helpers
 * repeat this undo pattern for plain maps and walk counters and maps as key and long pairs.
 */
package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.math.BigInteger;
import java.util.function.ObjLongConsumer;

final class KeyCounterOps {
	/**
	 * Handle of type (KeyCounter, AEKey, long) to long that returns the amount before the change;
	 * privateLookupIn is used because the members it reaches are not public.
	 */
	private static final MethodHandle ADD_RETURNING_PREVIOUS = nativeAdd();

	private static MethodHandle nativeAdd() {
		try {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			Class<?> variantCounter = Class.forName("appeng.api.stacks.VariantCounter");
			Class<?> recordMap = Class.forName("appeng.api.stacks.AEKey2LongMap");
			MethodHandle getSubIndex = MethodHandles.privateLookupIn(KeyCounter.class, lookup)
					.findVirtual(KeyCounter.class, "getSubIndex", MethodType.methodType(variantCounter, AEKey.class));
			MethodHandle getRecords = MethodHandles.privateLookupIn(variantCounter, lookup)
					.findVirtual(variantCounter, "getRecords", MethodType.methodType(recordMap));
			MethodHandle addTo = MethodHandles.privateLookupIn(recordMap, lookup)
					.findVirtual(recordMap, "addTo", MethodType.methodType(long.class, AEKey.class, long.class));
			// Chains getSubIndex into getRecords, then feeds the resulting records map in as the
			// receiver of addTo, giving parameters (KeyCounter, AEKey, AEKey, long).
			MethodHandle target = MethodHandles.collectArguments(addTo, 0, MethodHandles.filterReturnValue(getSubIndex, getRecords));
			// Reorder 0, 1, 1, 2 passes the single key argument twice, once to pick the sub-index
			// and once as the key added to, so callers supply it only once.
			return MethodHandles.permuteArguments(target, MethodType.methodType(long.class, KeyCounter.class, AEKey.class, long.class), 0, 1, 1, 2);
		} catch (ReflectiveOperationException e) {
			// A missing class or member makes class initialization fail, so every later use of
			// this class fails as well.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The add happens first and the check second. On overflow the counter holds the wrapped sum,
	 * and adding -change wraps it back to previous before the throw. E.g. previous 5 and change
	 * Long.MAX_VALUE: the stored value wraps negative, is restored to 5, and the exception reports
	 * 9223372036854775812.
	 */
	static void addChecked(KeyCounter counter, AEKey key, long change) {
		long previous = addReturningPrevious(counter, key, change);
		try {
			Math.addExact(previous, change);
		} catch (ArithmeticException e) {
			addReturningPrevious(counter, key, -change);
			throw new AmountOverflowException(key, BigInteger.valueOf(previous).add(BigInteger.valueOf(change)));
		}
	}

	private static long addReturningPrevious(KeyCounter counter, AEKey key, long change) {
		try {
			// invokeExact needs the call's static types to match the handle exactly, which the
			// long cast and the argument types provide.
			return (long) ADD_RETURNING_PREVIOUS.invokeExact(counter, key, change);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}

	private KeyCounterOps() {
	}

	/**
	 * Same add-then-undo pattern as addChecked, with the previous value coming from fastutil's
	 * addTo, but the ArithmeticException itself is rethrown.
	 */
	static <K> void addExact(Object2LongOpenHashMap<K> values, K key, long delta) {
		long previous = values.addTo(key, delta);
		try {
			Math.addExact(previous, delta);
		} catch (ArithmeticException e) {
			values.addTo(key, -delta);
			throw e;
		}
	}

	/**
	 * Each entry goes through the overflow check; an overflow stops the loop with earlier entries
	 * already added to target and the failing one restored.
	 */
	static void addAll(KeyCounter target, KeyCounter source) {
		for (Object2LongMap.Entry<AEKey> entry : source) {
			KeyAmounts.addTo(target, entry.getKey(), entry.getLongValue());
		}
	}

	static void forEach(KeyCounter counter, ObjLongConsumer<AEKey> consumer) {
		for (Object2LongMap.Entry<AEKey> entry : counter) {
			consumer.accept(entry.getKey(), entry.getLongValue());
		}
	}

	static <K> void forEach(Object2LongMap<K> values, ObjLongConsumer<K> consumer) {
		// fastIterator may reuse one entry object across steps; only the key and the value are
		// handed to the consumer, so no entry is held past its step.
		var iterator = Object2LongMaps.fastIterator(values);
		while (iterator.hasNext()) {
			var entry = iterator.next();
			consumer.accept(entry.getKey(), entry.getLongValue());
		}
	}
}
