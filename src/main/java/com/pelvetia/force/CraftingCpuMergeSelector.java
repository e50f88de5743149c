/*
 * Picks the crafting CPU cluster that a non-simulated plan can be merged into. It scans the given
 * clusters once, skips ineligible ones and keeps the best by a three-level ranking.
 */
package com.pelvetia.force;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.me.cluster.implementations.CraftingCPUCluster;

public final class CraftingCpuMergeSelector {
    private CraftingCpuMergeSelector() {
    }

    public static CraftingCPUCluster findBest(
            Iterable<CraftingCPUCluster> cpus,
            ICraftingPlan plan,
            IActionSource source) {
        // Simulated plans are never merged, so no cluster is returned for them.
        if (plan.simulation()) {
            return null;
        }

        CraftingCPUCluster best = null;
        for (var cpu : cpus) {
            if (!cpu.isActive() || cpu.isDestroyed() || !cpu.canBeAutoSelectedFor(source)) {
                continue;
            }
            // Every cluster that gets this far is expected to implement ForceCraftingCpuCluster,
            // or this cast throws ClassCastException.
            if (!((ForceCraftingCpuCluster) cpu).pelvetia$canMergeJob(plan)) {
                continue;
            }
            // Strict less-than keeps the earlier cluster when two rank equally.
            if (best == null || compare(cpu, best, source) < 0) {
                best = cpu;
            }
        }
        return best;
    }

    /**
     * A negative result means first ranks better. Preferred clusters come first, then more
     * co-processors, then less available storage. For example, two non-preferred clusters with 4
     * co-processors each and 64 versus 128 storage favour the 64 one.
     */
    static int compare(CraftingCPUCluster first, CraftingCPUCluster second, IActionSource source) {
        int preferred = Boolean.compare(second.isPreferredFor(source), first.isPreferredFor(source));
        if (preferred != 0) {
            return preferred;
        }

        int processors = Integer.compare(second.getCoProcessors(), first.getCoProcessors());
        if (processors != 0) {
            return processors;
        }

        return Long.compare(first.getAvailableStorage(), second.getAvailableStorage());
    }
}
