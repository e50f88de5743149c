/*
 * Adds the ForceCraftingCpuCluster operations to the host's CPU cluster. Each one casts the
 * shadowed crafting logic to ForceCraftingCpuLogic and hands back that call's result with the
 * arguments unchanged. The cluster itself keeps no state of its own for these calls.
 */
package com.pelvetia.mixins.force;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.pelvetia.force.ForceCraftingCpuCluster;
import com.pelvetia.force.ForceCraftingCpuLogic;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * A cluster merges and force-submits through its CPU logic, which CraftingCpuLogicMixin makes a
 * ForceCraftingCpuLogic.
 */
@Mixin(CraftingCPUCluster.class)
public abstract class CraftingCPUClusterMixin implements ForceCraftingCpuCluster {
    /**
     * The casts below rely on this logic object having ForceCraftingCpuLogic mixed in; without
     * that, every call throws ClassCastException.
     */
    @Shadow
    @Final
    private CraftingCpuLogic craftingLogic;

    @Override
    public boolean pelvetia$canMergeJob(ICraftingPlan plan) {
        return ((ForceCraftingCpuLogic) this.craftingLogic).pelvetia$canMergeJob(plan);
    }

    /**
     * Merging maps onto the logic's pelvetia$tryMergeJob, so a refused merge comes back as that
     * method's submit result.
     */
    @Override
    public ICraftingSubmitResult pelvetia$mergeJob(IGrid grid, ICraftingPlan plan, IActionSource source) {
        return ((ForceCraftingCpuLogic) this.craftingLogic).pelvetia$tryMergeJob(grid, plan, source);
    }

    /**
     * A null requesting machine and the forceStart flag reach the logic exactly as the caller gave
     * them.
     */
    @Override
    public ICraftingSubmitResult pelvetia$submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            @Nullable ICraftingRequester requestingMachine, boolean forceStart) {
        return ((ForceCraftingCpuLogic) this.craftingLogic).pelvetia$trySubmitJob(grid, plan, source,
                requestingMachine, forceStart);
    }
}
