package com.pelvetia.crafting;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Timings of one crafting attempt, shared by every version of its plan. The calculation thread
 * and the display thread write it, so every field is atomic.
 */
public final class CraftingAttemptMetrics {
    private final AtomicLong calculationNanos = new AtomicLong();
    private final AtomicLong displayNanos = new AtomicLong();
    private final AtomicLong displayMaterializations = new AtomicLong();

    void recordCalculation(long nanos) {
        calculationNanos.set(nanos);
    }

    void recordDisplayMaterialization(long nanos) {
        displayNanos.addAndGet(nanos);
        displayMaterializations.incrementAndGet();
    }

    Snapshot snapshot() {
        return new Snapshot(calculationNanos.get(), displayNanos.get(), displayMaterializations.get());
    }

    public record Snapshot(long calculationNanos, long displayNanos, long displayMaterializations) {
    }
}
