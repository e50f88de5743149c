// Stand-in for AE2's EncodingHelper: only what this mod calls.
package appeng.integration.modules.itemlists;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.items.CraftingTermMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class EncodingHelper {
    // Ranks what the terminal's network stores: a higher value sorts later under comparator.
    public static Map<AEKey, Integer> getIngredientPriorities(CraftingTermMenu menu,
            Comparator<GridInventoryEntry> comparator) {
        // Ranks the grid's own storage, reached through the menu's node, where AE2 ranks the
        // entries of the terminal's client-side list. With no node or grid nothing is read and the
        // map comes back empty.
        var stored = new KeyCounter();
        var node = menu.getGridNode();
        if (node != null && node.getGrid() != null) {
            node.getGrid().getStorageService().getInventory().getAvailableStacks(stored);
        }
        var entries = new ArrayList<GridInventoryEntry>();
        for (var entry : stored) {
            entries.add(new GridInventoryEntry(entry.getKey(), entry.getLongValue()));
        }
        entries.sort(comparator);
        var priorities = new HashMap<AEKey, Integer>();
        for (int i = 0; i < entries.size(); i++) {
            priorities.put(entries.get(i).what(), i);
        }
        return priorities;
    }
}
