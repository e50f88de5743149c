package com.pelvetia.items;

import net.minecraft.world.item.Item;

/**
 * Upgrade card for pattern providers. While installed, the provider offers its patterns as pseudo
 * patterns (PatternProviderLogicMixin).
 */
public class PseudoCraftingCardItem extends Item {
    public PseudoCraftingCardItem(Item.Properties properties) {
        super(properties);
    }
}
