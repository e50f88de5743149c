/*
 * Thin wrapper over a fastutil map from AEKey to long that offers only get, put and
 * computeIfAbsent.
 */
package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.function.ToLongFunction;

public final class KeyLongMap {
	private final Object2LongOpenHashMap<AEKey> values = new Object2LongOpenHashMap<>();

	public KeyLongMap() {
		// With a default of zero, getLong on an absent key returns 0, which cannot be told apart
		// from a stored 0.
		values.defaultReturnValue(0L);
	}

	public long getLong(AEKey key) {
		return values.getLong(key);
	}

	public void put(AEKey key, long value) {
		values.put(key, value);
	}

	public long computeIfAbsent(AEKey key, ToLongFunction<? super AEKey> function) {
		return values.computeIfAbsent(key, function);
	}
}
