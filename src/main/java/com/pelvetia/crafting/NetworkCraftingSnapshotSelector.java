/*
 * Chooses the inventory a crafting calculation sees. Usually this is the full network inventory;
 * for a large one it is a copy holding only the keys a cached crafting graph names. The subset
 * flag tells the caller which case applied.
 */
package com.pelvetia.crafting;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.pelvetia.crafting.graph.CraftingGraph;

import it.unimi.dsi.fastutil.objects.ObjectSet;

public final class NetworkCraftingSnapshotSelector {
	private NetworkCraftingSnapshotSelector() {
	}

	public static Selection select(KeyCounter inventory, IGrid grid, AEKey output) {
		// Inventories of 1024 keys or fewer are passed as they are; trimming is only attempted
		// above that size.
		if (inventory.size() <= 1024) {
			return new Selection(inventory, false);
		}

		// The calculation prepares the grid's state for the current revisions first.
		CraftingGraph graph = CraftingServiceExtensionRegistry.state(grid).peekCachedGraph(output);

		// Without a cached graph, or with one needing legacy fallback or having alternatives, the
		// full inventory is kept.
		if (graph == null || graph.requiresLegacyFallback() || graph.hasAlternatives()) {
			return new Selection(inventory, false);
		}

		ObjectSet<AEKey> keys = graph.getSnapshotKeys();
		// A key set at least as large as the inventory cannot shrink it.
		if (keys.size() >= inventory.size()) {
			return new Selection(inventory, false);
		}

		KeyCounter selected = new KeyCounter();
		for (var iterator = keys.iterator(); iterator.hasNext();) {
			var key = iterator.next();
			long stored = inventory.get(key);
			// Only positive amounts are copied, so keys the network lacks are left out of the
			// subset.
			if (stored > 0) {
				selected.set(key, stored);
			}
		}

		return new Selection(selected, true);
	}

	public record Selection(KeyCounter inventory, boolean subset) {
	}
}
