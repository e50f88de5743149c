// Stand-in for AE2's storage service: the network inventory, a plain counter.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public class StorageService implements IStorageService {
    private final CraftingService craftingService;
    private final KeyCounter stored = new KeyCounter();

    private final MEStorage inventory = new MEStorage() {
        // Crafting CPUs that await the items take them first; the network stores the rest.
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            store(what, amount - craftingService.insertIntoCpus(what, amount, mode), mode);
            return amount;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long extracted = Math.max(0, Math.min(amount, stored.get(what)));
            if (mode == Actionable.MODULATE && extracted > 0) {
                stored.remove(what, extracted);
                stored.removeZeros();
            }
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            out.addAll(stored);
        }
    };

    public StorageService(CraftingService craftingService) {
        this.craftingService = craftingService;
    }

    @Override
    public MEStorage getInventory() {
        return inventory;
    }

    // Stores items in the network's cells, past the crafting CPUs.
    public long store(AEKey what, long amount, Actionable mode) {
        if (mode == Actionable.MODULATE && amount > 0) {
            stored.add(what, amount);
        }
        return Math.max(0, amount);
    }

    // The inventory is read live, so there is no cached view to drop.
    @Override
    public void invalidateCache() {
    }
}
