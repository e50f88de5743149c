/*
 * Builds the crafting-plan summary for a plan. It folds the used, missing and emitted items and
 * every pattern's outputs into per-key counters, then turns those counters into sorted summary
 * entries. All sums saturate, so huge amounts stop at Long.MAX_VALUE instead of wrapping.
 */
package com.pelvetia.force;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.menu.me.crafting.CraftingPlanSummary;
import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ExecutableCraftingPlanSummary {
    private ExecutableCraftingPlanSummary() {
    }

    public static CraftingPlanSummary create(ICraftingPlan plan) {
        Object2ObjectOpenHashMap<AEKey, KeyStats> stats = new Object2ObjectOpenHashMap<>();

        for (var entry : plan.usedItems()) {
            var value = stats.computeIfAbsent(entry.getKey(), ignored -> new KeyStats());
            // Used items count as stored. A key that appears in several lists shares one KeyStats
            // record.
            value.stored = LongMath.saturatedAdd(value.stored, entry.getLongValue());
        }

        for (var entry : plan.missingItems()) {
            var value = stats.computeIfAbsent(entry.getKey(), ignored -> new KeyStats());
            value.missing = LongMath.saturatedAdd(value.missing, entry.getLongValue());
        }

        // Emitted items count toward both stored and crafting.
        for (var entry : plan.emittedItems()) {
            var value = stats.computeIfAbsent(entry.getKey(), ignored -> new KeyStats());
            value.stored = LongMath.saturatedAdd(value.stored, entry.getLongValue());
            value.crafting = LongMath.saturatedAdd(value.crafting, entry.getLongValue());
        }

        // Each pattern adds its outputs multiplied by its run count to crafting; an output of 4
        // run 3 times adds 12.
        addPatternOutputs(stats, plan.patternTimes());

        var entries = new ArrayList<CraftingPlanSummaryEntry>(stats.size());
        for (var entry : stats.object2ObjectEntrySet()) {
            var value = entry.getValue();
            entries.add(new CraftingPlanSummaryEntry(
                    entry.getKey(),
                    value.missing,
                    value.stored,
                    value.crafting));
        }
        // The order follows the natural ordering of CraftingPlanSummaryEntry.
        Collections.sort(entries);

        return new CraftingPlanSummary(plan.bytes(), plan.simulation(), List.copyOf(entries));
    }

    private static void addPatternOutputs(
            Object2ObjectOpenHashMap<AEKey, KeyStats> stats,
            Map<IPatternDetails, Long> patternTimes) {
        // A fastutil Object2LongMap is read through its primitive entries, so no Long is boxed per
        // entry; any other map uses the boxed entry set.
        if (patternTimes instanceof Object2LongMap<?> primitiveMap) {
            for (var entry : primitiveMap.object2LongEntrySet()) {
                addPatternOutputs(stats, (IPatternDetails) entry.getKey(), entry.getLongValue());
            }
            return;
        }

        for (var entry : patternTimes.entrySet()) {
            addPatternOutputs(stats, entry.getKey(), entry.getValue());
        }
    }

    private static void addPatternOutputs(
            Object2ObjectOpenHashMap<AEKey, KeyStats> stats,
            IPatternDetails pattern,
            long times) {
        for (var output : pattern.getOutputs()) {
            var value = stats.computeIfAbsent(output.what(), ignored -> new KeyStats());
            // The product saturates before the sum does, so a large amount times a large run count
            // stops at the cap instead of overflowing.
            value.crafting = LongMath.saturatedAdd(value.crafting, LongMath.saturatedMultiply(output.amount(), times));
        }
    }

    /**
     * Mutable per-key counters that start at zero and are filled in place while create runs.
     */
    private static final class KeyStats {
        private long stored;
        private long missing;
        private long crafting;
    }
}
