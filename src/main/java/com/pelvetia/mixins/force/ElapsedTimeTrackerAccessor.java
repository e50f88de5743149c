/*
 * Exposes the tracker's hidden item-count methods, so that code outside the class can add to or
 * subtract from its totals by key type.
 */
package com.pelvetia.mixins.force;

import appeng.api.stacks.AEKeyType;
import appeng.crafting.execution.ElapsedTimeTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ElapsedTimeTracker.class)
public interface ElapsedTimeTrackerAccessor {

    @Invoker("addMaxItems")
    void pelvetia$addMaxItems(long amount, AEKeyType keyType);

    @Invoker("decrementItems")
    void pelvetia$decrementItems(long amount, AEKeyType keyType);
}
