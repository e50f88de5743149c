/*
 * Holds a crafting graph as a root key, a requested amount and a list of nodes with their input
 * edges, and turns it into a CraftingGraphDisplaySnapshot on request. Machine groups and locations
 * are not stored. Each materialize call fetches them through the resolver function for each
 * pattern at that moment, so results can change between calls. withMachineInfoResolver gives a
 * copy with the same nodes and a new resolver, leaving the original untouched.
 */
package com.pelvetia.crafting.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.pelvetia.crafting.CraftingTreeProcess;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Clone-safe display description that still knows how to resolve live pattern metadata.
 */
public final class CraftingGraphDisplaySource {
    private final AEKey rootWhat;
    private final long requestedAmount;
    private final List<Node> nodes;
    /**
     * Applied only inside materialize and materializeLocalDisplay, never at construction, so it
     * may read live state each time a snapshot is built.
     */
    private final Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machineInfoResolver;

    CraftingGraphDisplaySource(AEKey rootWhat,
                               long requestedAmount,
                               List<Node> nodes,
                               Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machineInfoResolver) {
        this.rootWhat = rootWhat;
        this.requestedAmount = requestedAmount;
        // List.copyOf yields an unmodifiable list and throws NullPointerException on a null list
        // or null element, so later edits to the caller's list do not reach this object.
        this.nodes = List.copyOf(nodes);
        this.machineInfoResolver = machineInfoResolver;
    }

    public CraftingGraphDisplaySource withMachineInfoResolver(Function<IPatternDetails, CraftingTreeProcess.MachineInfo> resolver) {
        // The node list is already unmodifiable, so sharing it between the two instances is
        // harmless.
        return new CraftingGraphDisplaySource(rootWhat, requestedAmount, nodes, resolver);
    }

    public CraftingGraphDisplaySnapshot materialize() {
        // Snapshot nodes are added in the same order as the source nodes, so list positions carry
        // over unchanged.
        ObjectArrayList<CraftingGraphDisplaySnapshot.Node> snapshots = new ObjectArrayList<>(nodes.size());
        for (Node node : nodes) {
            ObjectArrayList<CraftingGraphDisplaySnapshot.Edge> edges = new ObjectArrayList<>(node.inputs().size());
            for (Edge edge : node.inputs()) {
                edges.add(new CraftingGraphDisplaySnapshot.Edge(
                    edge.inputKey(),
                    edge.amountPerCraft(),
                    edge.producerIndex(),
                    edge.cycleCut(),
                    edge.needed(),
                    edge.allocatedOutput(),
                    edge.extractedExternal(),
                    edge.missing(),
                    edge.seedRequired(),
                    edge.seedAllocated(),
                    edge.seedMissing(),
                    edge.reserve()));
            }
            // Only nodes that executed and have a pattern are passed to the resolver, so it never
            // receives null from here. Any other node gets empty groups and locations.
            CraftingTreeProcess.MachineInfo machineInfo = node.executed() && node.pattern() != null
                ? machineInfoResolver.apply(node.pattern())
                : new CraftingTreeProcess.MachineInfo(List.of(), Map.of());
            snapshots.add(new CraftingGraphDisplaySnapshot.Node(
                node.what(),
                node.pattern(),
                node.outputPerCraft(),
                node.demandAmount(),
                node.craftTimes(),
                node.executed(),
                edges,
                machineInfo.groups(),
                machineInfo.locations(),
                materializeLocalDisplay(node.localDisplay()),
                node.external(),
                node.missing(),
                node.componentId(),
                node.componentOrder()));
        }
        return new CraftingGraphDisplaySnapshot(rootWhat, requestedAmount, snapshots);
    }

    @Nullable
    private LocalDisplayFragment materializeLocalDisplay(@Nullable LocalDisplayFragment source) {
        // A node without local display data stays null in the snapshot.
        if (source == null) {
            return null;
        }
        ObjectArrayList<LocalDisplayFragment.Process> processes = new ObjectArrayList<>(source.processes().size());
        for (LocalDisplayFragment.Process process : source.processes()) {
            // Unlike nodes, a local process is resolved whenever its pattern is non-null, whatever
            // the node's executed flag.
            CraftingTreeProcess.MachineInfo machineInfo = process.pattern() == null
                ? new CraftingTreeProcess.MachineInfo(List.of(), Map.of())
                : machineInfoResolver.apply(process.pattern());
            ObjectArrayList<LocalDisplayFragment> inputs = new ObjectArrayList<>(process.inputs().size());
            for (LocalDisplayFragment input : process.inputs()) {
                // Recurses once per nested fragment, so the call depth grows with the nesting. A
                // null input comes back as null and keeps its position.
                inputs.add(materializeLocalDisplay(input));
            }
            processes.add(new LocalDisplayFragment.Process(
                process.times(),
                process.pattern(),
                machineInfo.groups(),
                machineInfo.locations(),
                inputs));
        }
        // Output, amount and missing are carried over. Only the process list is rebuilt with fresh
        // machine info.
        return new LocalDisplayFragment(source.output(), source.amount(), source.missing(), processes);
    }

    record Node(
        AEKey what,
        @Nullable IPatternDetails pattern,
        long outputPerCraft,
        long demandAmount,
        long craftTimes,
        boolean executed,
        List<Edge> inputs,
        @Nullable LocalDisplayFragment localDisplay,
        long external,
        long missing,
        int componentId,
        int componentOrder) {
        Node {
            // Copies the inputs for the same reason as the node list, and rejects null edges.
            inputs = List.copyOf(inputs);
        }
    }

    record Edge(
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
        long reserve) {}
}
