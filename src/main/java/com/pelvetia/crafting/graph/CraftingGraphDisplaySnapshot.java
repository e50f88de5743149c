package com.pelvetia.crafting.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.stacks.AEKey;

import com.pelvetia.crafting.CraftingTreeProcess;
import com.pelvetia.crafting.execution.CraftingSupplierLocation;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * The plan as a graph for display: nodes in the planner's node order, so an edge's producerIndex
 * is a position in nodes.
 */
public record CraftingGraphDisplaySnapshot(AEKey rootWhat, long requestedAmount, List<Node> nodes) {
    /**
     * A plan that only has a tree: one root node without a pattern that carries the tree.
     */
    public static Builder fromTree(LocalDisplayFragment root) {
        return new Builder(root.output(), root.amount(), List.of(new CraftingGraphDisplaySource.Node(
                root.output(), null, 0L, root.amount(), 0L, false, List.of(), root,
                0L, root.missing(), 0, 0)));
    }

    public record Node(
            AEKey what,
            @Nullable IPatternDetails pattern,
            long outputPerCraft,
            long demandAmount,
            long craftTimes,
            boolean executed,
            List<Edge> edges,
            List<PatternContainerGroup> groups,
            Map<PatternContainerGroup, List<CraftingSupplierLocation>> locations,
            @Nullable LocalDisplayFragment localDisplay,
            long external,
            long missing,
            int componentId,
            int componentOrder) {
    }

    public record Edge(
            AEKey inputKey,
            long amountPerCraft,
            int producerIndex,
            boolean cycleCut,
            long needed,
            long allocatedOutput,
            long extractedExternal,
            long missing,
            long seedRequired,
            long seedAllocated,
            long seedMissing,
            long reserve) {
    }

    /**
     * Planned nodes without machine info; a source adds it when it is materialized.
     */
    public static final class Builder {
        private final AEKey rootWhat;
        private final long requestedAmount;
        private final List<CraftingGraphDisplaySource.Node> nodes;

        Builder(AEKey rootWhat, long requestedAmount, List<CraftingGraphDisplaySource.Node> nodes) {
            this.rootWhat = rootWhat;
            this.requestedAmount = requestedAmount;
            this.nodes = nodes;
        }

        public CraftingGraphDisplaySource buildSource(
                Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machineInfoResolver) {
            return new CraftingGraphDisplaySource(rootWhat, requestedAmount, nodes, machineInfoResolver);
        }

        /**
         * Without a resolver no machine is known, so every node gets empty groups and locations.
         */
        public CraftingGraphDisplaySource buildSource() {
            return buildSource(pattern -> new CraftingTreeProcess.MachineInfo(List.of(), Map.of()));
        }
    }
}
