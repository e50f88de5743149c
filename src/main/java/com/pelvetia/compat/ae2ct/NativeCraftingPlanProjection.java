/*
 * Turns any ICraftingPlan into AE2's concrete CraftingPlan. A native plan passes through
 * unchanged. Any other implementation is rebuilt field by field, with its three counters and its
 * pattern-time map copied into new containers.
 */
package com.pelvetia.compat.ae2ct;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.LinkedHashMap;
import java.util.Map;

/** Converts any crafting plan into AE2's native {@link CraftingPlan} representation. */
public final class NativeCraftingPlanProjection {
    private NativeCraftingPlanProjection() {
    }

    public static CraftingPlan project(ICraftingPlan plan) {
        // A native plan comes back as the same instance, so callers may get the original object
        // and not a copy.
        if (plan instanceof CraftingPlan nativePlan) {
            return nativePlan;
        }

        return new CraftingPlan(
                plan.finalOutput(),
                plan.bytes(),
                plan.simulation(),
                plan.multiplePaths(),
                copy(plan.usedItems()),
                copy(plan.emittedItems()),
                copy(plan.missingItems()),
                copyPatternTimes(plan.patternTimes())
        );
    }

    private static KeyCounter copy(KeyCounter source) {
        var result = new KeyCounter();
        result.addAll(source);
        return result;
    }

    private static Map<IPatternDetails, Long> copyPatternTimes(Map<IPatternDetails, Long> source) {
        var result = new LinkedHashMap<IPatternDetails, Long>(source.size());
        // fastutil maps are read through their primitive entries with getLongValue, so each value
        // is read as a long.
        if (source instanceof Object2LongMap<?> primitiveMap) {
            var iterator = primitiveMap.object2LongEntrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                result.put((IPatternDetails) entry.getKey(), entry.getLongValue());
            }
        } else {
            result.putAll(source);
        }
        // Map.copyOf gives an unmodifiable map and throws if any key or value is null.
        return Map.copyOf(result);
    }
}
