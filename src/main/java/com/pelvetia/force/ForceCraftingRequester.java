/*
 * Lets a requester decide whether a given crafting plan may be force-started.
 */
package com.pelvetia.force;

import appeng.api.networking.crafting.ICraftingPlan;

public interface ForceCraftingRequester {
    boolean pelvetia$canForceStartCrafting(ICraftingPlan plan);
}
