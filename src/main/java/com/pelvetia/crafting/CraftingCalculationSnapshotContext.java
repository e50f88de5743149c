/*
 * Holds per-thread state so that one crafting calculation can swap its cached inventory for one
 * chosen by NetworkCraftingSnapshotSelector. begin records the grid and the requested output, and
 * selectCachedInventory applies the selection and notes whether a subset was used. usedSubset
 * reports that flag, and clear ends the state on this thread.
 */
package com.pelvetia.crafting;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

/**
 * Thread-local state used to select the cached inventory for the current crafting calculation.
 */
public final class CraftingCalculationSnapshotContext {
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private CraftingCalculationSnapshotContext() {
    }

    public static void begin(IGrid grid, AEKey output) {
        CURRENT.set(new State(grid, output));
    }

    public static KeyCounter selectCachedInventory(KeyCounter cachedInventory) {
        var state = CURRENT.get();
        // Without a prior begin on this thread, the inventory passes through unchanged.
        if (state == null) {
            return cachedInventory;
        }
        var selection = NetworkCraftingSnapshotSelector.select(cachedInventory, state.grid, state.output);
        state.subset = selection.subset();
        // Grid and output are released after the selection, while the subset flag stays until
        // clear.
        state.grid = null;
        state.output = null;
        return selection.inventory();
    }

    public static boolean usedSubset() {
        var state = CURRENT.get();
        return state != null && state.subset;
    }

    public static void clear() {
        CURRENT.remove();
    }

    private static final class State {
        private IGrid grid;
        private AEKey output;
        private boolean subset;

        private State(IGrid grid, AEKey output) {
            this.grid = grid;
            this.output = output;
        }
    }
}
