package com.pelvetia.crafting;

import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;

import java.util.HashSet;

import org.jetbrains.annotations.Nullable;

/**
 * Turns missing items of a repaired plan into network stock the plan leaves unused: each missing
 * key is requested afresh from that stock, taking it or crafting from it, and kept when nothing of
 * it stays missing.
 */
final class CraftingStockConversion {
    private CraftingStockConversion() {
    }

    /**
     * Null when no missing key converts, or the CPU replay does not run the converted plan.
     */
    @Nullable
    static CraftingPlan tryPlan(CraftingPlan plan, ImprovedCraftingCalculation calculation) throws InterruptedException {
        var simulation = calculation.simulationAfter(plan);
        var missing = new KeyCounter();
        boolean converted = false;
        for (var entry : plan.missingItems()) {
            var trial = simulation.copy();
            // What the request itself lacks stays a request: stock never covers it.
            new CraftingTreeNode(entry.getKey(), entry.getLongValue(), entry.getKey().equals(plan.finalOutput().what()))
                    .request(calculation, trial, new HashSet<>());
            if (trial.missingTotal == 0) {
                simulation = trial;
                converted = true;
            } else {
                missing.add(entry.getKey(), entry.getLongValue());
            }
        }
        if (!converted) {
            return null;
        }
        var times = new Object2LongLinkedOpenHashMap<>(plan.patternTimes());
        KeyCounterOps.forEach(simulation.times,
                (pattern, crafts) -> times.put(pattern, Math.addExact(times.getLong(pattern), crafts)));
        var result = plan.withContents(simulation.taken, simulation.emitted, missing, times, calculation);
        return CraftingCpuReplay.runs(result, calculation) ? result : null;
    }
}
