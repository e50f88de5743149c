/*
 * Wraps a ListCraftingInventory and forwards every call to it, while counting how much each key
 * real (MODULATE) extractions removed, net of later real insertions. Simulated calls pass through
 * without changing the count. reinjectRealInputs then inserts the tracked amounts back into the
 * delegate.
 */
package com.pelvetia.crafting;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

public final class RealInputTrackingInventoryView implements ICraftingInventory {
    private final ListCraftingInventory delegate;
    private final KeyCounter realExtracted = new KeyCounter();

    public RealInputTrackingInventoryView(ListCraftingInventory delegate) {
        this.delegate = delegate;
    }

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        // Real insertions first cancel tracked extractions, capped at the tracked count. Extracted
        // 10 then inserted 4 leaves 6 tracked.
        long tracked = Math.min(amount, realExtracted.get(what));
        if (mode == Actionable.MODULATE && tracked > 0) {
            realExtracted.remove(what, tracked);
        }

        delegate.insert(what, amount, mode);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        long extracted = delegate.extract(what, amount, mode);
        // Only performed extractions that removed something are counted, so a simulated probe
        // never inflates the tracked amount.
        if (mode == Actionable.MODULATE && extracted > 0) {
            realExtracted.add(what, extracted);
        }
        return extracted;
    }

    @Override
    public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
        return delegate.findFuzzyTemplates(input);
    }

    /**
     * Returns the live counter, so the caller sees later changes.
     */
    public KeyCounter realExtracted() {
        return realExtracted;
    }

    public void reinjectRealInputs() {
        // Each tracked key is inserted straight into the delegate rather than through insert
        // above, so reinjection does not reduce the tracked counts.
        for (Object2LongMap.Entry<AEKey> entry : realExtracted) {
            delegate.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
        }
    }
}
