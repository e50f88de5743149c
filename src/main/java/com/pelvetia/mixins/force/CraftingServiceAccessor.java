package com.pelvetia.mixins.force;

import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives the merge lookup every CPU of the grid.
 */
@Mixin(CraftingService.class)
public interface CraftingServiceAccessor {
    @Accessor("craftingCPUClusters")
    Set<CraftingCPUCluster> pelvetia$getCraftingCpuClusters();
}
