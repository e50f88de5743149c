/*
 * Exposes a revision number for a crafting provider as a long.
 */
package com.pelvetia.crafting;

public interface CraftingProviderRevision {

    long pelvetia$getRevision();
}
