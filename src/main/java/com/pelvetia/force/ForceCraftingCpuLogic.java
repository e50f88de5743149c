/*
 * Extra operations a crafting CPU's logic offers: checking whether a plan can merge into its job,
 * trying that merge, and trying a submit with a force flag and an optional requester.
 */
package com.pelvetia.force;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

public interface ForceCraftingCpuLogic {
    boolean pelvetia$canMergeJob(ICraftingPlan plan);

    ICraftingSubmitResult pelvetia$tryMergeJob(IGrid grid, ICraftingPlan plan, IActionSource src);

    ICraftingSubmitResult pelvetia$trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource src,
            @Nullable ICraftingRequester requester, boolean force);
}
