/*
 * Exposes the crafting providers for a given pattern and a whole CraftingPlanningSnapshot.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;

import java.util.List;

public interface CraftingProviderSnapshot {

    List<ICraftingProvider> pelvetia$getProvidersSnapshot(IPatternDetails pattern);

    CraftingPlanningSnapshot pelvetia$getPlanningSnapshot();
}
