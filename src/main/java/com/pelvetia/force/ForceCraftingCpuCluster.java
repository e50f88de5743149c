/*
 * Extra operations a crafting CPU cluster offers: merging a plan into its job, or submitting a
 * plan with a force-start flag. CraftingCpuMergeSelector casts clusters to this type and uses
 * pelvetia$canMergeJob to filter merge candidates.
 */
package com.pelvetia.force;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

public interface ForceCraftingCpuCluster {
    boolean pelvetia$canMergeJob(ICraftingPlan plan);

    ICraftingSubmitResult pelvetia$mergeJob(IGrid grid, ICraftingPlan plan, IActionSource source);

    ICraftingSubmitResult pelvetia$submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            @Nullable ICraftingRequester requestingMachine, boolean forceStart);
}
