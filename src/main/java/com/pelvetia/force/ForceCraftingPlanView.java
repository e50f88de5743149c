package com.pelvetia.force;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.Map;

/**
 * What the host's own submit sees of a forced plan. ForceCraftingCpuHelper has already moved into
 * the CPU what storage held, so the view uses and misses nothing, is no simulation, and makes the
 * job await what the plan emits plus the shortfall. The job's import unwraps it again.
 */
public final class ForceCraftingPlanView implements ICraftingPlan {
    private final ICraftingPlan delegate;
    private final KeyCounter waitingFor = new KeyCounter();

    /**
     * shortfall: what the plan needs and storage could not give.
     */
    public ForceCraftingPlanView(ICraftingPlan delegate, KeyCounter shortfall) {
        this.delegate = delegate;
        this.waitingFor.addAll(delegate.emittedItems());
        this.waitingFor.addAll(shortfall);
    }

    public ICraftingPlan delegate() {
        return delegate;
    }

    /**
     * The delegate's emitted items plus the shortfall.
     */
    public KeyCounter waitingFor() {
        return waitingFor;
    }

    @Override
    public GenericStack finalOutput() {
        return delegate.finalOutput();
    }

    @Override
    public long bytes() {
        return delegate.bytes();
    }

    @Override
    public boolean simulation() {
        return false;
    }

    @Override
    public boolean multiplePaths() {
        return delegate.multiplePaths();
    }

    @Override
    public KeyCounter usedItems() {
        return new KeyCounter();
    }

    /**
     * The job awaits what a plan emits, so the shortfall is reported here too.
     */
    @Override
    public KeyCounter emittedItems() {
        return waitingFor;
    }

    @Override
    public KeyCounter missingItems() {
        return new KeyCounter();
    }

    @Override
    public Map<IPatternDetails, Long> patternTimes() {
        return delegate.patternTimes();
    }
}
