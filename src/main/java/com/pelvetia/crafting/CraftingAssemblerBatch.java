/*
 * Folds repeated assembler simulation steps into one batch, which can then be multiplied or
 * applied to a crafting inventory. plan pulls steps from a CraftingAssemblerSimulation against a
 * view that shows the inventory with the batch's changes so far. It stops when a recorded step
 * signature repeats, when the craft limit or key cap is reached, or when a step cannot run. Each
 * append updates peak, the starting stock needed per key, and delta, the net change per key;
 * repeats, required and apply read both.
 */
package com.pelvetia.crafting;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

final class CraftingAssemblerBatch {
    /**
     * Planning stops once this many distinct keys have been consumed.
     */
    private static final int MAX_KEYS = 4096;

    final KeyCounter consumed = new KeyCounter(), returned = new KeyCounter(), output = new KeyCounter(),
            peak = new KeyCounter(), delta = new KeyCounter();
    /**
     * The total crafts grow with checked addition, so an overflow throws ArithmeticException.
     */
    long crafts;

    /**
     * Chains simulation results into one batch; once a repeating cycle of results is detected,
     * the cycle is multiplied out instead of being simulated step by step.
     */
    static CraftingAssemblerBatch plan(CraftingAssemblerSimulation simulation, CraftingAssemblerSimulation.Result first,
                                       ICraftingInventory inventory, long limit) {
        var result = new CraftingAssemblerBatch();
        // The view reads result's delta live, so every later selection and batch size sees the
        // stock as changed by the steps appended so far.
        var view = result.view(inventory);
        var signature = first.inputs();
        var suffix = new CraftingAssemblerBatch();
        // window is the length allowed for the current cycle candidate and doubles each time no
        // repeat is found. suffixSteps counts the steps taken since signature was set.
        long window = 1, suffixSteps = 0;
        for (var step = first; step != null && result.crafts < limit && result.consumed.size() < MAX_KEYS; ) {
            // Matching inputs mean the suffix since the signature repeats. It is multiplied out as
            // far as stock and the limit allow, and planning ends. suffix.crafts is at least 1
            // here, because suffixSteps > 0 means a step with nonzero repeats was added.
            if (suffixSteps > 0 && signature.equals(step.inputs())) {
                // The view already includes one pass of the suffix, so this counts further whole
                // copies. They are capped at the remaining crafts divided by crafts per copy: 10
                // left at 3 per copy allows at most 3.
                var repeats = suffix.repeats(view, (limit - result.crafts) / suffix.crafts);
                if (repeats > 0) {
                    result.append(suffix, repeats);
                }
                return result;
            }
            // Trace with steps A, B, A, B: window 1 ends after A, so B becomes the signature and
            // window grows to 2. After A, the next B matches, and the suffix B, A is multiplied
            // out.
            if (suffixSteps == window) {
                signature = step.inputs();
                suffix = new CraftingAssemblerBatch();
                window = LongMath.saturatedMultiply(window, 2);
                suffixSteps = 0;
            }
            var repeats = step.batchSize(view, limit - result.crafts);
            // A step that cannot run even once ends planning with what has been gathered so far.
            if (repeats == 0) {
                break;
            }
            result.append(step, repeats);
            suffix.append(step, repeats);
            suffixSteps++;
            step = result.crafts < limit ? simulation.select(view, false) : null;
        }
        return result;
    }

    private void append(CraftingAssemblerSimulation.Result next, long repeats) {
        KeyCounterOps.forEach(next.consumed(), (key, count) -> {
            // Each repeat after the first only needs what the step's own output does not give
            // back. For example, consuming 3 and outputting 1 over 4 repeats needs 3 + 2 * 3 = 9
            // up front.
            var exactExtraction = KeyAmounts.add(key, count,
                    KeyAmounts.multiply(key, Math.max(0, count - next.output().get(key)), repeats - 1));
            // Subtracting the earlier delta credits stock that earlier steps produced, or charges
            // stock they used. peak keeps the largest need seen and reads 0 for unseen keys, so it
            // never drops below 0.
            peak.set(key, Math.max(peak.get(key), KeyAmounts.subtract(key, exactExtraction, delta.get(key))));
        });
        KeyCounterOps.forEach(next.consumed(), (key, count) -> {
            KeyAmounts.addTo(consumed, key, KeyAmounts.multiply(key, count, repeats));
            KeyAmounts.addTo(delta, key, KeyAmounts.multiply(key, next.output().get(key) - count, repeats));
        });
        KeyCounterOps.forEach(next.returned(),
                (key, count) -> KeyAmounts.addTo(returned, key, KeyAmounts.multiply(key, count, repeats)));
        KeyCounterOps.forEach(next.output(), (key, count) -> {
            KeyAmounts.addTo(output, key, KeyAmounts.multiply(key, count, repeats));
            // Outputs that are also consumed were already netted into delta in the loop above, so
            // only pure outputs are added here.
            if (next.consumed().get(key) == 0) {
                KeyAmounts.addTo(delta, key, KeyAmounts.multiply(key, count, repeats));
            }
        });
        crafts = Math.addExact(crafts, repeats);
    }

    private void append(CraftingAssemblerBatch next, long repeats) {
        KeyCounterOps.forEach(next.peak, (key, count) -> {
            // The same peak rule applies to a whole batch: after the first copy, each further copy
            // needs only its net loss.
            var exactExtraction = KeyAmounts.add(key, count,
                    KeyAmounts.multiply(key, Math.max(0, -next.delta.get(key)), repeats - 1));
            peak.set(key, Math.max(peak.get(key), KeyAmounts.subtract(key, exactExtraction, delta.get(key))));
        });
        KeyCounterOps.forEach(next.consumed,
                (key, count) -> KeyAmounts.addTo(consumed, key, KeyAmounts.multiply(key, count, repeats)));
        KeyCounterOps.forEach(next.returned,
                (key, count) -> KeyAmounts.addTo(returned, key, KeyAmounts.multiply(key, count, repeats)));
        KeyCounterOps.forEach(next.output,
                (key, count) -> KeyAmounts.addTo(output, key, KeyAmounts.multiply(key, count, repeats)));
        KeyCounterOps.forEach(next.delta,
                (key, count) -> KeyAmounts.addTo(delta, key, KeyAmounts.multiply(key, count, repeats)));
        crafts = Math.addExact(crafts, Math.multiplyExact(next.crafts, repeats));
    }

    /**
     * Returns 0 if any key's stock is below its peak; otherwise each key with a net loss caps the
     * count. For example, peak 9, loss 8 and 25 stored allow (25 - 9) / 8 + 1 = 3, which matches
     * required(key, 3) = 25.
     */
    long repeats(ICraftingInventory inventory, long maximum) {
        for (var peakEntry : peak) {
            long requested = peakEntry.getLongValue();
            long stored = inventory.extract(peakEntry.getKey(), Long.MAX_VALUE, Actionable.SIMULATE);
            if (stored < requested) {
                return 0;
            }
            long loss = -delta.get(peakEntry.getKey());
            if (loss > 0) {
                maximum = Math.min(maximum, (stored - requested) / loss + 1);
            }
        }
        return maximum;
    }

    /**
     * Stock of the key needed at the start for that many copies: the peak plus the net loss of
     * each copy after the first.
     */
    long required(AEKey key, long repeats) {
        return KeyAmounts.add(key, peak.get(key), KeyAmounts.multiply(key, Math.max(0, -delta.get(key)), repeats - 1));
    }

    CraftingAssemblerBatch repeated(long repeats) {
        var expanded = new CraftingAssemblerBatch();
        expanded.append(this, repeats);
        return expanded;
    }

    /**
     * Extracts each peak amount and then inserts peak plus delta, so each drawn key ends changed
     * by its delta. Keys never drawn from stock get their delta inserted directly.
     */
    void apply(ICraftingInventory inventory) {
        KeyCounterOps.forEach(peak, (key, count) -> inventory.extract(key, count, Actionable.MODULATE));
        KeyCounterOps.forEach(peak, (key, peakAmount) -> {
            if (peakAmount > 0) {
                inventory.insert(key, KeyAmounts.add(key, peakAmount, delta.get(key)), Actionable.MODULATE);
            }
        });
        KeyCounterOps.forEach(delta, (key, entryDelta) -> {
            if (peak.get(key) == 0) {
                inventory.insert(key, entryDelta, Actionable.MODULATE);
            }
        });
    }

    /** Read-only simulation view of the source inventory with this batch's net changes applied. */
    private ICraftingInventory view(ICraftingInventory source) {
        return new ICraftingInventory() {
            @Override
            public void insert(AEKey key, long amount, Actionable mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long extract(AEKey key, long amount, Actionable mode) {
                // Only simulated extraction is supported. It reports source stock plus delta,
                // saturating instead of overflowing and clamped between 0 and the requested
                // amount.
                if (mode != Actionable.SIMULATE) {
                    throw new UnsupportedOperationException();
                }
                return Math.clamp(LongMath.saturatedAdd(source.extract(key, Long.MAX_VALUE, Actionable.SIMULATE),
                        delta.get(key)), 0, amount);
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey template) {
                var result = new ObjectLinkedOpenHashSet<AEKey>();
                for (var key : source.findFuzzyTemplates(template)) {
                    if (extract(key, Long.MAX_VALUE, Actionable.SIMULATE) > 0) {
                        result.add(key);
                    }
                }
                // Keys this batch produced with a positive net delta are offered as templates even
                // when the source has none.
                for (var entry : output.findFuzzy(template, FuzzyMode.IGNORE_ALL)) {
                    if (delta.get(entry.getKey()) > 0) {
                        result.add(entry.getKey());
                    }
                }
                return result;
            }
        };
    }
}
