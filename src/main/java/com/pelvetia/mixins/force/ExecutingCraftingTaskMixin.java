/*
 * Mixes into the crafting job's per-task progress record so code can read and overwrite its
 * private value field through ExecutingCraftingTaskExtension.
 */
package com.pelvetia.mixins.force;

import com.pelvetia.crafting.ExecutingCraftingTaskExtension;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "appeng.crafting.execution.ExecutingCraftingJob$TaskProgress")
public abstract class ExecutingCraftingTaskMixin implements ExecutingCraftingTaskExtension {
    /**
     * Shadow binds to the target's own field, so the getter and setter below act on the live task
     * state.
     */
    @Shadow
    long value;

    @Override
    public long pelvetia$getValue() {
        return value;
    }

    @Override
    public void pelvetia$setValue(long value) {
        this.value = value;
    }
}
