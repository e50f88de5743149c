/*
 * Starts a confirmed crafting job, optionally forced or merged; the one-argument default never
 * merges.
 */
package com.pelvetia.force;

public interface ForceCraftConfirmMenu {
    default void pelvetia$startJob(boolean forceStart) {
        pelvetia$startJob(forceStart, false);
    }

    void pelvetia$startJob(boolean forceStart, boolean merge);

    boolean pelvetia$canMerge();
}
