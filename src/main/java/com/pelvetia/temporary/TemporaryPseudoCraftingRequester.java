/*
 * Wraps a crafting simulation requester so that a temporary pseudo-crafting provider travels with
 * it. The action source comes straight from the wrapped requester, and the constructor rejects a
 * null for either component.
 */
package com.pelvetia.temporary;

import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;

import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;

import java.util.Objects;

public record TemporaryPseudoCraftingRequester(
        ICraftingSimulationRequester delegate,
        TemporaryPseudoCraftingProvider provider) implements ICraftingSimulationRequester {
    public TemporaryPseudoCraftingRequester {
        Objects.requireNonNull(delegate, "delegate");
        Objects.requireNonNull(provider, "provider");
    }

    @Override
    public IActionSource getActionSource() {
        return delegate.getActionSource();
    }
}
