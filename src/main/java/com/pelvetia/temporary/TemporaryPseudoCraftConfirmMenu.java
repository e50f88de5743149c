/*
 * Lets a confirm menu receive a temporary pseudo-crafting provider, where null is accepted.
 */
package com.pelvetia.temporary;

import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;

import org.jetbrains.annotations.Nullable;

public interface TemporaryPseudoCraftConfirmMenu {
    void pelvetia$setTemporaryPseudoCraftingProvider(@Nullable TemporaryPseudoCraftingProvider provider);
}
