package com.pelvetia.items;

import net.minecraft.world.item.Item;

/**
 * Upgrade card for interfaces, export buses and level emitters. It enables crafting as the
 * crafting card does, and a machine holding it force-starts jobs with missing items
 * (ForceCraftingCards).
 */
public class ForceCraftingCardItem extends Item {
    public ForceCraftingCardItem(Item.Properties properties) {
        super(properties);
    }
}
