/*
 * Adds checked accumulation to a fastutil open-hash map of AE keys. addTo works directly on the
 * inherited key, value, mask and null-slot fields and sends every sum through KeyAmounts.add. The
 * overriding forEachEntry walks the raw arrays instead of creating entry objects. The default
 * forEachEntry serves other implementations through fastutil's fast iterator, which may reuse one
 * entry object for every step.
 */
package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.function.ObjLongConsumer;

/** Key-to-amount map whose additions use checked arithmetic. */
interface AEKey2LongMap extends Object2LongMap<AEKey> {
    long addTo(AEKey key, long count);

    default void forEachEntry(ObjLongConsumer<? super AEKey> consumer) {
        var iterator = Object2LongMaps.fastIterator(this);
        while (iterator.hasNext()) {
            var entry = iterator.next();
            consumer.accept(entry.getKey(), entry.getLongValue());
        }
    }

    final class CheckedOpenHashMap extends Object2LongOpenHashMap<AEKey> implements AEKey2LongMap {
        public CheckedOpenHashMap() {
        }

        public CheckedOpenHashMap(int expected) {
            super(expected);
        }

        @Override
        public long addTo(AEKey key, long count) {
            // The null key lives at slot n. Other keys probe linearly from the mixed hash until a
            // match or an empty slot.
            // fastutil allocates its key array as Object[], so it is read untyped.
            Object[] keys = this.key;
            int position;
            // The null key is never hashed. It lives in the extra slot n, and containsNullKey
            // tells whether that slot holds a value.
            if (key == null) {
                position = n;
                if (containsNullKey) {
                    return addAt(position, key, count);
                }
            } else {
                AEKey current;
                for (position = HashCommon.mix(key.hashCode()) & mask; (current = (AEKey) keys[position]) != null; position = position + 1 & mask) {
                    if (current.equals(key)) {
                        return addAt(position, key, count);
                    }
                }
            }
            // The sum is computed before anything is written. If KeyAmounts.add throws, the map
            // gets no new entry and its size is unchanged.
            var result = KeyAmounts.add(key, defRetValue, count);
            keys[position] = key;
            value[position] = result;
            if (key == null) {
                containsNullKey = true;
            }
            // Growth happens once the size before this insert had reached maxFill. The table is
            // then resized to fit size + 1 entries at load factor f.
            if (size++ >= maxFill) {
                rehash(HashCommon.arraySize(size + 1, f));
            }
            // Like fastutil's addTo, this returns the previous value; for a new key that is
            // defRetValue.
            return defRetValue;
        }

        /**
         * Returns the value before the addition and stores old plus delta, summed with the checks
         * for this key.
         */
        private long addAt(int position, AEKey key, long delta) {
            long old = value[position];
            value[position] = KeyAmounts.add(key, old, delta);
            return old;
        }

        @Override
        public void forEachEntry(ObjLongConsumer<? super AEKey> consumer) {
            // The null key is visited first, then slots n - 1 down to 0, skipping empty ones. The
            // order therefore follows the table layout, not insertion.
            if (containsNullKey) {
                consumer.accept(null, value[n]);
            }
            Object[] keys = key;
            for (int index = n; index-- != 0; ) {
                if (keys[index] != null) {
                    consumer.accept((AEKey) keys[index], value[index]);
                }
            }
        }
    }
}
