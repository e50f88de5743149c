// Stand-in for AE2's storage service: only what this mod calls.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();

    void invalidateCache();
}
