// Stand-in for AE2's MEStorage: only what this mod calls.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public interface MEStorage {
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    // Adds everything stored to out (the terminal's view of the network).
    void getAvailableStacks(KeyCounter out);
}
