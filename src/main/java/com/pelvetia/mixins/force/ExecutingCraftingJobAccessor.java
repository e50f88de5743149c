/*
 * Reads private fields of a running job: the inventory of items it still waits for, its final
 * output, its elapsed-time tracker and its crafting link, so that code outside the class can
 * inspect a job in progress.
 */
package com.pelvetia.mixins.force;

import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.ElapsedTimeTracker;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ListCraftingInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ExecutingCraftingJob.class)
public interface ExecutingCraftingJobAccessor {

    @Accessor("waitingFor")
    ListCraftingInventory pelvetia$getWaitingFor();

    @Accessor("finalOutput")
    GenericStack pelvetia$getFinalOutput();

    @Accessor("timeTracker")
    ElapsedTimeTracker pelvetia$getTimeTracker();

    @Accessor("link")
    CraftingLink pelvetia$getLink();
}
