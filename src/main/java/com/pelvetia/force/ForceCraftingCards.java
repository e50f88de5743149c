/*
 * Reads which crafting upgrade cards an upgrade inventory holds.
 */
package com.pelvetia.force;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.core.definitions.AEItems;

import com.pelvetia.PELVETIAItems;

public final class ForceCraftingCards {
    private ForceCraftingCards() {
    }

    /**
     * The force crafting card also counts as a plain crafting card, so either card enables
     * crafting.
     */
    public static boolean isCraftingEnabled(IUpgradeInventory upgrades) {
        return upgrades.isInstalled(AEItems.CRAFTING_CARD)
                || upgrades.isInstalled(PELVETIAItems.FORCE_CRAFTING_CARD.get());
    }

    /**
     * Only the force card enables force crafting.
     */
    public static boolean isForceCraftingEnabled(IUpgradeInventory upgrades) {
        return upgrades.isInstalled(PELVETIAItems.FORCE_CRAFTING_CARD.get());
    }
}
