package com.pelvetia.crafting.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.stacks.AEKey;

import com.pelvetia.crafting.execution.CraftingSupplierLocation;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A display subtree shown in place of graph edges: an output, how much of it was asked for and
 * missing, and the processes that made it.
 */
public record LocalDisplayFragment(AEKey output, long amount, long missing, List<Process> processes) {
    /**
     * The inputs are kept as given, so an input without a fragment stays null.
     */
    public record Process(
            long times,
            @Nullable IPatternDetails pattern,
            List<PatternContainerGroup> groups,
            Map<PatternContainerGroup, List<CraftingSupplierLocation>> locations,
            List<LocalDisplayFragment> inputs) {
    }
}
