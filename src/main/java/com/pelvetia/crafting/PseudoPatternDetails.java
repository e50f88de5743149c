package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

/**
 * A pattern offered as pseudo: the same definition, inputs and outputs, but a job whose final
 * output it makes completes on the push. A wrapper equals another wrapper of an equal pattern and
 * never the plain pattern, so pseudo and plain runs of one definition stay separate tasks.
 */
public final class PseudoPatternDetails implements IPatternDetails {
    private final IPatternDetails delegate;

    private PseudoPatternDetails(IPatternDetails delegate) {
        this.delegate = delegate;
    }

    /**
     * Wrapping a wrapper returns it unchanged.
     */
    public static IPatternDetails wrap(IPatternDetails pattern) {
        return pattern instanceof PseudoPatternDetails ? pattern : new PseudoPatternDetails(pattern);
    }

    /**
     * A plain pattern is returned unchanged.
     */
    public static IPatternDetails unwrap(IPatternDetails pattern) {
        return pattern instanceof PseudoPatternDetails pseudo ? pseudo.delegate : pattern;
    }

    public static boolean isPseudo(IPatternDetails pattern) {
        return pattern instanceof PseudoPatternDetails;
    }

    @Override
    public AEItemKey getDefinition() {
        return delegate.getDefinition();
    }

    @Override
    public IInput[] getInputs() {
        return delegate.getInputs();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return delegate.getOutputs();
    }

    @Override
    public GenericStack getPrimaryOutput() {
        return delegate.getPrimaryOutput();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PseudoPatternDetails other && delegate.equals(other.delegate);
    }

    /**
     * Kept apart from the plain pattern's hash, since both forms may be keys of one map.
     */
    @Override
    public int hashCode() {
        return 31 * delegate.hashCode() + 1;
    }
}
