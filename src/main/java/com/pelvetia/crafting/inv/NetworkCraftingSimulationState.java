package com.pelvetia.crafting.inv;

import appeng.api.config.FuzzyMode;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.pelvetia.crafting.CraftingCalculationSnapshotContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The network stock one crafting calculation plans against, copied once and never changed after,
 * so replays of the calculation read the same stock from any thread.
 */
public final class NetworkCraftingSimulationState {
    private final KeyCounter stock = new KeyCounter();

    /**
     * Goes through the snapshot context, which may narrow a large inventory to the keys the
     * calculation's cached graph can read.
     */
    public NetworkCraftingSimulationState(IStorageService storage) {
        var inventory = new KeyCounter();
        storage.getInventory().getAvailableStacks(inventory);
        stock.addAll(CraftingCalculationSnapshotContext.selectCachedInventory(inventory));
    }

    public long get(AEKey key) {
        return stock.get(key);
    }

    public List<AEKey> findFuzzy(AEKey key) {
        var keys = new ArrayList<AEKey>();
        for (var entry : stock.findFuzzy(key, FuzzyMode.IGNORE_ALL)) {
            keys.add(entry.getKey());
        }
        return keys;
    }
}
