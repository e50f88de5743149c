// Stand-in for AE2's GridInventoryEntry: one key of the terminal's network view.
package appeng.menu.me.common;

import appeng.api.stacks.AEKey;

public record GridInventoryEntry(AEKey what, long storedAmount) {
    public long getStoredAmount() {
        return storedAmount;
    }
}
