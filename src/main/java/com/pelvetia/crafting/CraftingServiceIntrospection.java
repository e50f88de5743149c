/*
 * Exposes a crafting service's provider revision, grid, planner State and per-pattern provider
 * snapshot; implementations that offer no planning snapshot get CraftingPlanningSnapshot.EMPTY.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;

import java.util.List;

public interface CraftingServiceIntrospection {
    long pelvetia$getProviderRevision();

    IGrid pelvetia$getIntrospectionGrid();

    CraftingServiceExtensionRegistry.State pelvetia$getPlannerState();

    List<ICraftingProvider> pelvetia$getProvidersSnapshot(IPatternDetails pattern);

    default CraftingPlanningSnapshot pelvetia$getPlanningSnapshot() {
        return CraftingPlanningSnapshot.EMPTY;
    }
}
