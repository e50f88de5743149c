package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The provider of one temporary pseudo pattern, handed to the calculation for a single request and
 * kept by the job that runs it. The push keeps nothing: the CPU gives the real inputs back to
 * storage and the pseudo output completes the job.
 */
public final class TemporaryPseudoCraftingProvider implements ICraftingProvider {
    private final IPatternDetails pattern;

    /**
     * Builds a real encoded processing pattern, so a saved job decodes it again. Throws when the
     * stacks make no pattern.
     */
    public TemporaryPseudoCraftingProvider(List<GenericStack> inputs, List<GenericStack> outputs) {
        this(decode(PatternDetailsHelper.encodeProcessingPattern(inputs, outputs)));
    }

    public TemporaryPseudoCraftingProvider(IPatternDetails pattern) {
        this.pattern = PseudoPatternDetails.wrap(pattern);
    }

    private static IPatternDetails decode(ItemStack encoded) {
        var key = AEItemKey.of(encoded);
        // A processing pattern needs no level to decode, and requests arrive without one.
        var pattern = key == null ? null : PatternDetailsHelper.decodePattern(key, null);
        if (pattern == null) {
            throw new IllegalArgumentException("Temporary pattern does not decode");
        }
        return pattern;
    }

    /**
     * Always pseudo; its first output is the requested one.
     */
    public IPatternDetails pattern() {
        return pattern;
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return List.of(pattern);
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return PseudoPatternDetails.unwrap(patternDetails).equals(PseudoPatternDetails.unwrap(pattern));
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
