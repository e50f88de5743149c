/*
 * Simulates a dispatch order made only of ordered batches against a plan. It returns the starting
 * stock each key needs, or null when the order cannot be modelled or does not fit the plan. Each
 * craft becomes a Flow of net change and peak need per key. Flow.append chains these flows across
 * steps and repeated batches, offsetting each peak by the net change before it. Afterwards the
 * pattern counts must equal patternTimes, no need may exceed what the plan uses, emits or lacks,
 * and the final output must be reached.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Replays an ordered dispatch order to compute the stock it requires; yields null
 * if the order does not match the plan's pattern counts, needs more than the plan
 * supplies, or does not produce the requested final output.
 */
final class CraftingOrderReplay {
    @Nullable
    static KeyCounter requiredStock(ICraftingPlan plan,
            List<CraftingDispatchOrder.Batch> order,
            ImprovedCraftingCalculation calculation) throws InterruptedException {
        var flow = new Flow();
        var counts = new Object2LongOpenHashMap<IPatternDetails>();
        for (var batch : order) {
            // An unordered batch has no fixed sequence to simulate, so the whole replay returns
            // null.
            if (!batch.ordered()) return null;
            var pass = new Flow();
            for (var step : batch.steps()) {
                calculation.handlePausing();
                var pattern = step.pattern();
                // Only plain patterns are modelled, so these kinds return null.
                if (pattern instanceof IMolecularAssemblerSupportedPattern
                        || PseudoPatternDetails.isPseudo(pattern)) return null;
                var craft = new Flow();
                for (var input : pattern.getInputs()) {
                    var options = input.getPossibleInputs();
                    // Inputs that offer several ingredient options, or that have a remaining key,
                    // are not modelled.
                    if (options.length != 1
                            || input.getRemainingKey(options[0].what()) != null) return null;
                    // BigInteger keeps large products from overflowing; e.g. 4 units with
                    // multiplier 3 need 12 on hand before the craft and lower the delta by 12.
                    var amount = BigInteger.valueOf(options[0].amount())
                            .multiply(BigInteger.valueOf(input.getMultiplier()));
                    craft.peak.merge(options[0].what(), amount, BigInteger::add);
                    craft.delta.merge(options[0].what(), amount.negate(), BigInteger::add);
                }
                for (var output : pattern.getOutputs())
                    craft.delta.merge(output.what(), BigInteger.valueOf(output.amount()), BigInteger::add);
                pass.append(craft, step.crafts());
                KeyCounterOps.addExact(counts, pattern,
                        Math.multiplyExact(step.crafts(), batch.repetitions()));
            }
            flow.append(pass, batch.repetitions());
        }
        // The totals must equal the plan exactly, so a missing, extra or miscounted pattern
        // rejects the order.
        if (!counts.equals(plan.patternTimes())) return null;

        var supplied = new HashMap<AEKey, BigInteger>();
        for (var counter : List.of(plan.usedItems(), plan.emittedItems(), plan.missingItems()))
            KeyCounterOps.forEach(counter, (key, amount) ->
                    supplied.merge(key, BigInteger.valueOf(amount), BigInteger::add));
        var required = new KeyCounter();
        for (var entry : flow.peak.entrySet()) {
            // A negative peak means earlier steps produced more than was needed, so no stock is
            // required for that key.
            var need = entry.getValue().max(BigInteger.ZERO);
            if (need.compareTo(supplied.getOrDefault(entry.getKey(), BigInteger.ZERO)) > 0) return null;
            if (need.signum() > 0) required.add(entry.getKey(), need.longValueExact());
        }
        var output = plan.finalOutput();
        // Adds the order's net production to what the plan supplies of the output key.
        var produced = supplied.getOrDefault(output.what(), BigInteger.ZERO)
                .add(flow.delta.getOrDefault(output.what(), BigInteger.ZERO));
        return produced.compareTo(BigInteger.valueOf(output.amount())) >= 0 ? required : null;
    }

    /**
     * For a sequence of crafts, holds the net change (delta) and the largest stock needed at the
     * start (peak) for each key.
     */
    private static final class Flow {
        final Map<AEKey, BigInteger> delta = new HashMap<>();
        final Map<AEKey, BigInteger> peak = new HashMap<>();

        /**
         * Appends next, run times in a row, after this flow. Each run loses up to loss, so the
         * last run needs the peak plus loss × (times − 1), less what this flow already gained.
         * Example: a craft using 2 X with delta −2, appended 3 times to an empty flow, gives peak
         * 2 + 2×2 = 6 and delta −6. A later step needing 3 Y, after a gain of 3 Y, gives peak 0.
         */
        void append(Flow next, long times) {
            var repeats = BigInteger.valueOf(times);
            next.peak.forEach((key, amount) -> {
                var loss = next.delta.getOrDefault(key, BigInteger.ZERO).negate()
                        .max(BigInteger.ZERO);
                var need = amount.add(loss.multiply(repeats.subtract(BigInteger.ONE)))
                        .subtract(delta.getOrDefault(key, BigInteger.ZERO));
                peak.merge(key, need, BigInteger::max);
            });
            next.delta.forEach((key, amount) ->
                    delta.merge(key, amount.multiply(repeats), BigInteger::add));
        }
    }
}
