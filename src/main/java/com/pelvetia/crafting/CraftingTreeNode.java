package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.pelvetia.crafting.graph.LocalDisplayFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One request of the tree planner for an amount of a key: taken from stock first, then emitted,
 * crafted by one pattern, or missing. The crafting request itself never takes its own key from
 * stock, as a CPU completes a job only from the outputs that come back.
 */
public final class CraftingTreeNode {
    private final AEKey what;
    private final long amount;
    private final boolean request;
    private long missing;
    private final List<CraftingTreeProcess> processes = new ArrayList<>(1);

    CraftingTreeNode(AEKey what, long amount) {
        this(what, amount, false);
    }

    CraftingTreeNode(AEKey what, long amount, boolean request) {
        this.what = what;
        this.amount = amount;
        this.request = request;
    }

    /**
     * crafting holds the keys crafted further up this branch. A key keeps one pattern for the
     * whole calculation: the first producer whose crafts leave nothing missing, else the first.
     */
    void request(ImprovedCraftingCalculation calculation, ImprovedCraftingCalculation.Simulation simulation,
            Set<AEKey> crafting) throws InterruptedException {
        calculation.visit();
        long taken = request ? 0 : simulation.extract(what, amount);
        long needed = amount - taken;
        if (needed == 0) {
            return;
        }
        if (calculation.canEmit(what)) {
            simulation.emit(what, needed);
            return;
        }
        IPatternDetails chosen = simulation.choices.get(what);
        // Crafting a key again below itself would never end, so there it can only be missing.
        List<IPatternDetails> candidates = crafting.contains(what) ? List.of()
                : chosen != null ? List.of(chosen) : calculation.producers(what);
        if (candidates.isEmpty()) {
            missing = needed;
            simulation.miss(what, needed);
            return;
        }
        calculation.weigh(candidates.size());
        crafting.add(what);
        ImprovedCraftingCalculation.Simulation picked = null;
        CraftingTreeProcess process = null;
        long toTake = 0;
        for (IPatternDetails candidate : candidates) {
            var trial = candidates.size() == 1 ? simulation : simulation.copy();
            trial.choices.put(what, candidate);
            var tried = new CraftingTreeProcess(candidate);
            long trialTake = tried.craft(calculation, trial, what, taken, needed, crafting);
            boolean complete = trial.missingTotal == simulation.missingTotal;
            if (picked == null || complete) {
                picked = trial;
                process = tried;
                toTake = trialTake;
            }
            if (complete) {
                break;
            }
        }
        crafting.remove(what);
        simulation.adopt(picked);
        processes.add(process);
        simulation.extract(what, toTake);
    }

    /**
     * A recursive ingredient's seed: taken as it is, never crafted.
     */
    void takeSeed(ImprovedCraftingCalculation.Simulation simulation) {
        missing = amount - simulation.extract(what, amount);
        simulation.miss(what, missing);
    }

    LocalDisplayFragment toDisplay() {
        List<LocalDisplayFragment.Process> shown = new ArrayList<>(processes.size());
        for (CraftingTreeProcess process : processes) {
            shown.add(process.toDisplay());
        }
        return new LocalDisplayFragment(what, amount, missing, shown);
    }
}
