/*
 * Holds the deferred item register and the two card items. Each holder only resolves to its item
 * after the register has been attached to the mod bus and registration has run.
 */
package com.pelvetia;

import com.pelvetia.items.ForceCraftingCardItem;
import com.pelvetia.items.PseudoCraftingCardItem;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item registry.
 */
public final class PELVETIAItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(AE2CraftingPlanImprove.MODID);

    public static final DeferredItem<Item> PSEUDO_CRAFTING_CARD = ITEMS.registerItem(
            "pseudo_crafting_card",
            PseudoCraftingCardItem::new
    );

    public static final DeferredItem<Item> FORCE_CRAFTING_CARD = ITEMS.registerItem(
            "force_crafting_card",
            ForceCraftingCardItem::new
    );

    private PELVETIAItems() {
    }
}
