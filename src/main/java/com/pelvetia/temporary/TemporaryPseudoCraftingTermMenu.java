/*
 * Declares a hook that starts temporary pseudo-crafting with a provider and returns a boolean.
 */
package com.pelvetia.temporary;

import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;

public interface TemporaryPseudoCraftingTermMenu {
    boolean pelvetia$startTemporaryPseudoCrafting(TemporaryPseudoCraftingProvider provider);
}
