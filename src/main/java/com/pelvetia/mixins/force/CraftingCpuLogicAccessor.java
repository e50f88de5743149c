package com.pelvetia.mixins.force;

import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives a loading job the level of its CPU, to decode saved patterns.
 */
@Mixin(CraftingCpuLogic.class)
public interface CraftingCpuLogicAccessor {
    @Accessor("cluster")
    CraftingCPUCluster pelvetia$getCluster();
}
