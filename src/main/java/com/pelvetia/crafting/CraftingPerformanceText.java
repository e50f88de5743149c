/*
 * Builds the English log lines for crafting performance measurements through one shared instance
 * from english(). There is one method per listener callback, and times are shown in milliseconds.
 */
package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;

import java.util.Locale;

/**
 * The wording of crafting performance measurements.
 */
final class CraftingPerformanceText {
    private static final CraftingPerformanceText ENGLISH = new CraftingPerformanceText();

    private CraftingPerformanceText() {
    }

    /**
     * Always returns the same instance; the class holds no state, so sharing it is enough.
     */
    static CraftingPerformanceText english() {
        return ENGLISH;
    }

    String start(AEKey output, long amount) {
        return "Planning " + amount + " x " + output;
    }

    String stage(String stage, long nanos) {
        return "Stage " + stage + " took " + millis(nanos);
    }

    String count(String name, long value) {
        return name + ": " + value;
    }

    String summary(AEKey output, long amount, long totalNanos, ImprovedCraftingCalculation calculation, long stages) {
        return "Planned " + amount + " x " + output + " in " + millis(totalNanos) + " over " + stages
                + " stages and " + calculation.nodes() + " tree nodes";
    }

    private static String millis(long nanos) {
        // Locale.ROOT keeps the decimal point the same on every system; 1_234_567 ns prints as
        // "1.235 ms".
        return String.format(Locale.ROOT, "%.3f ms", nanos / 1_000_000.0);
    }
}
