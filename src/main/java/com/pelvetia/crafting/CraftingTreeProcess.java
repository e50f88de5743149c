package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

import com.pelvetia.crafting.execution.CraftingSupplierLocation;
import com.pelvetia.crafting.graph.LocalDisplayFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One pattern of the tree planner, run some number of times to make its node's key; its inputs
 * are requested as child nodes.
 */
public final class CraftingTreeProcess {
    private final IPatternDetails pattern;
    private long times;
    private final List<CraftingTreeNode> inputs = new ArrayList<>();

    CraftingTreeProcess(IPatternDetails pattern) {
        this.pattern = pattern;
    }

    /**
     * Crafts enough of what to cover needed, and returns how much the node then takes from what
     * the crafts made. A pattern that takes back some of what it makes (a recursive ingredient)
     * needs one craft's worth as a seed: the stock the node already took lends it, since it comes
     * back with the outputs, and reserve batches of it are crafted on top to stay in the network.
     */
    long craft(ImprovedCraftingCalculation calculation, ImprovedCraftingCalculation.Simulation simulation,
            AEKey what, long taken, long needed, Set<AEKey> crafting) throws InterruptedException {
        KeyCounter perCraft = new KeyCounter();
        KeyCounter returned = new KeyCounter();
        inputsPerCraft(calculation, simulation, perCraft, returned, true);
        // A picked option can take back all the pattern makes; its encoded inputs never do, as
        // only patterns that gain are producers.
        if (perCraft.get(what) >= made(what, returned)) {
            perCraft.clear();
            returned.clear();
            inputsPerCraft(calculation, simulation, perCraft, returned, false);
        }
        long made = made(what, returned);
        long seed = perCraft.get(what);
        long toTake = needed;
        long reserve = 0;
        if (seed > 0) {
            long lent = Math.min(taken, seed);
            simulation.produce(what, lent);
            toTake = KeyAmounts.add(what, needed, lent);
            // The first node of a key crafts its reserve and sets it aside, so no later node
            // takes it.
            if (simulation.reserves.get(what) == 0) {
                reserve = KeyAmounts.multiply(what, calculation.reserveAmount(), seed);
                simulation.reserve(what, reserve);
            }
            // Each craft gains made - seed; the seed itself comes back after the last one.
            times = Math.max(1L, Math.ceilDiv(KeyAmounts.add(what, toTake, reserve) - seed, made - seed));
            var child = new CraftingTreeNode(what, seed);
            child.takeSeed(simulation);
            inputs.add(child);
        } else {
            times = Math.ceilDiv(needed, made);
        }
        for (var input : perCraft) {
            AEKey key = input.getKey();
            if (!key.equals(what)) {
                var child = new CraftingTreeNode(key, KeyAmounts.multiply(key, input.getLongValue(), times));
                child.request(calculation, simulation, crafting);
                inputs.add(child);
            }
        }
        for (var remainder : returned) {
            simulation.produce(remainder.getKey(),
                    KeyAmounts.multiply(remainder.getKey(), remainder.getLongValue(), times));
        }
        for (GenericStack output : pattern.getOutputs()) {
            simulation.produce(output.what(), KeyAmounts.multiply(output.what(), output.amount(), times));
        }
        // Every craft after the first takes its seed from what the crafts before it made, and the
        // reserve stays aside.
        simulation.produce(what, -KeyAmounts.add(what, KeyAmounts.multiply(what, seed, times - 1), reserve));
        simulation.times.put(pattern, Math.addExact(simulation.times.getLong(pattern), times));
        return toTake;
    }

    private long made(AEKey what, KeyCounter returned) {
        long made = returned.get(what);
        for (GenericStack output : pattern.getOutputs()) {
            if (output.what().equals(what)) {
                made = KeyAmounts.add(what, made, output.amount());
            }
        }
        return made;
    }

    /**
     * Per craft: the first option of each input that is at hand or craftable (the first one
     * otherwise, or always with pick off), and the remainders the inputs leave. An assembler
     * recipe picks its grid through its simulation instead, which also knows what the recipe
     * gives back.
     */
    private void inputsPerCraft(ImprovedCraftingCalculation calculation,
            ImprovedCraftingCalculation.Simulation simulation, KeyCounter perCraft, KeyCounter returned, boolean pick) {
        if (pick && pattern instanceof IMolecularAssemblerSupportedPattern assembler) {
            var result = calculation.assemblerSimulation(assembler).select(simulation, true);
            if (result != null) {
                KeyCounterOps.addAll(perCraft, result.consumed());
                KeyCounterOps.addAll(returned, result.returned());
                return;
            }
        }
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            GenericStack[] options = input.getPossibleInputs();
            if (options.length == 0) {
                continue;
            }
            GenericStack chosen = options[0];
            for (int i = 0; pick && i < options.length; i++) {
                if (simulation.available(options[i].what()) >= options[i].amount()
                        || !calculation.producers(options[i].what()).isEmpty()) {
                    chosen = options[i];
                    break;
                }
            }
            KeyAmounts.addTo(perCraft, chosen.what(),
                    KeyAmounts.multiply(chosen.what(), chosen.amount(), input.getMultiplier()));
            AEKey container = input.getRemainingKey(chosen.what());
            if (container != null) {
                KeyAmounts.addTo(returned, container, input.getMultiplier());
            }
        }
    }

    LocalDisplayFragment.Process toDisplay() {
        List<LocalDisplayFragment> fragments = new ArrayList<>(inputs.size());
        for (CraftingTreeNode input : inputs) {
            fragments.add(input.toDisplay());
        }
        // Machines are filled in from the planning snapshot when the display is built.
        return new LocalDisplayFragment.Process(times, pattern, List.of(), Map.of(), fragments);
    }

    public record MachineInfo(
            List<PatternContainerGroup> groups,
            Map<PatternContainerGroup, List<CraftingSupplierLocation>> locations) {
    }
}
