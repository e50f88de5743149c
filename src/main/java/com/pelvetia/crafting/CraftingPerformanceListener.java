package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;

/**
 * Receives the measurements of one crafting calculation: start first, then its stages and
 * counts, then finish.
 */
interface CraftingPerformanceListener {
    /**
     * Used while performanceMetricsEnabled is off: measures nothing.
     */
    CraftingPerformanceListener DISABLED = () -> false;

    boolean isEnabled();

    default void start(AEKey output, long amount) {
    }

    default void stage(String stage, long nanos) {
    }

    default void count(String name, long value) {
    }

    default void finish(long totalNanos, ImprovedCraftingCalculation calculation) {
    }
}
