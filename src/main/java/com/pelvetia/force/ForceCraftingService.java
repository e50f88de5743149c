/*
 * Crafting-service operations for submitting jobs with force-start and merge options. They also
 * check whether a job can be merged for a source and read a tick value tied to crafting CPU state
 * changes.
 */
package com.pelvetia.force;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

public interface ForceCraftingService {
    default ICraftingSubmitResult pelvetia$submitJob(
            ICraftingPlan job,
            @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target,
            boolean prioritizePower,
            IActionSource source,
            boolean forceStart) {
        // The default submit never merges; it delegates with merge set to false.
        return pelvetia$submitJob(job, requestingMachine, target, prioritizePower, source, forceStart, false);
    }

    /**
     * The requesting machine and the target CPU are both nullable.
     */
    ICraftingSubmitResult pelvetia$submitJob(
            ICraftingPlan job,
            @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target,
            boolean prioritizePower,
            IActionSource source,
            boolean forceStart,
            boolean merge);

    boolean pelvetia$canMergeJob(ICraftingPlan job, IActionSource source);

    long pelvetia$getCraftingCpuStateChangeTick();
}
