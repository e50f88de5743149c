// Stand-in for AE2's Upgrades registry: which cards each machine accepts, and how many.
package appeng.api.upgrades;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class Upgrades {
    private static final Map<Item, Map<Item, Integer>> CARDS_BY_MACHINE = new HashMap<>();

    public static synchronized void add(ItemLike card, ItemLike machine, int maxSupported) {
        CARDS_BY_MACHINE.computeIfAbsent(machine.asItem(), ignored -> new HashMap<>())
                .put(card.asItem(), maxSupported);
    }

    // How many of card the machine accepts; 0 when the card is not registered for it.
    public static synchronized int getMaxInstallable(ItemLike card, ItemLike machine) {
        return CARDS_BY_MACHINE.getOrDefault(machine.asItem(), Map.of()).getOrDefault(card.asItem(), 0);
    }
}
