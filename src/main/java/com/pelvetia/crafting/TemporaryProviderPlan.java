/*
 * Lets an implementing type expose a list of crafting providers through one accessor.
 */
package com.pelvetia.crafting;

import appeng.api.networking.crafting.ICraftingProvider;

import java.util.List;

public interface TemporaryProviderPlan {
    List<ICraftingProvider> pelvetia$temporaryProviders();
}
