/*
 * Holds the result of one crafting calculation as the plan AE2 submits: requested output, byte
 * cost, used, emitted and missing amounts, and pattern run counts. It also holds ledgers that the
 * calculation records afterwards through the package-private record methods. The constructor
 * forces simulation mode when anything is missing and builds a CraftingPlanDisplay, whose metadata
 * is produced lazily by requestMetadata. withContents derives a new plan for changed contents,
 * adding byte cost for extra crafts and recomputing how much of the final output circulates as an
 * intermediate. normalizeFinalOutputLedger and intermediateForSubmission keep that intermediate
 * amount consistent with the recorded allocations and missing items.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

public final class CraftingPlan implements ICraftingPlan, TemporaryProviderPlan {
    private final GenericStack finalOutput;
    private final long bytes;
    private final boolean simulation;
    private final boolean multiplePaths;
    private final KeyCounter usedItems;
    private final KeyCounter emittedItems;
    private final KeyCounter missingItems;
    /**
     * Not final: normalizeFinalOutputLedger and withContents derive it as the produced final
     * output minus the requested amount, clamped at zero.
     */
    private long intermediateFinalOutputAmount;
    /**
     * When true, intermediateForSubmission subtracts the missing final output and adds back the
     * waiting amount instead of returning the stored amount unchanged.
     */
    private boolean circulatesFinalOutput;
    private final Object2LongMap<IPatternDetails> patternTimes;
    @Nullable
    private final CraftingTreeNode tree;
    private final List<ICraftingProvider> temporaryProviders;
    private CraftingPlanDisplay display;
    /**
     * Empty until recordInputAllocations runs; while it stays empty,
     * useActualAllocationsForDisplay keeps the original display.
     */
    private Map<IPatternDetails, KeyCounter> inputAllocations = Map.of();
    private Map<IPatternDetails, KeyCounter> remainderAllocations = Map.of();
    /**
     * Stays null until recordRequiredItems runs, which is why its getter is marked nullable.
     */
    private KeyCounter requiredItems;
    /**
     * Replaced by captureReserveTargets and passed by reference to plans created by withContents.
     */
    private KeyCounter recursiveReserveTargets = new KeyCounter();
    private List<CraftingDispatchOrder.Batch> dispatchOrder = List.of();
    private boolean executionValidated;
    private final CraftingAttemptMetrics attemptMetrics;

    public CraftingPlan(
            GenericStack finalOutput, long bytes, boolean simulation, boolean multiplePaths,
            KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems,
            long intermediateFinalOutputAmount, Object2LongMap<IPatternDetails> patternTimes,
            @Nullable CraftingTreeNode tree, List<ICraftingProvider> temporaryProviders,
            @Nullable CraftingMetadataReplayContext replayContext,
            CraftingAttemptMetrics attemptMetrics
    ) {
        // Delegates with circulatesFinalOutput set to false, so intermediateForSubmission returns
        // the stored amount until normalizeFinalOutputLedger sets the flag.
        this(
                finalOutput,
                bytes,
                simulation,
                multiplePaths,
                usedItems,
                emittedItems,
                missingItems,
                intermediateFinalOutputAmount,
                patternTimes,
                tree,
                temporaryProviders,
                replayContext,
                attemptMetrics,
                false
        );
    }

    public CraftingPlan(
            GenericStack finalOutput, long bytes, boolean simulation, boolean multiplePaths,
            KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems,
            long intermediateFinalOutputAmount, Object2LongMap<IPatternDetails> patternTimes,
            @Nullable CraftingTreeNode tree, List<ICraftingProvider> temporaryProviders,
            @Nullable CraftingMetadataReplayContext replayContext,
            CraftingAttemptMetrics attemptMetrics,
            boolean circulatesFinalOutput
    ) {
        this.circulatesFinalOutput = circulatesFinalOutput;
        this.finalOutput = finalOutput;
        this.bytes = bytes;
        // A plan with any missing items can only be a simulation, whatever the caller asked for.
        this.simulation = simulation || !missingItems.isEmpty();
        this.multiplePaths = multiplePaths;
        this.usedItems = usedItems;
        this.emittedItems = emittedItems;
        this.missingItems = missingItems;
        this.intermediateFinalOutputAmount = intermediateFinalOutputAmount;
        this.patternTimes = patternTimes;
        this.tree = tree;
        // List.copyOf gives an immutable list and rejects null elements, so later changes to the
        // caller's list do not reach the plan.
        this.temporaryProviders = List.copyOf(temporaryProviders);
        this.attemptMetrics = attemptMetrics;
        // The display keeps the replay context so metadata can be replayed later;
        // useActualAllocationsForDisplay and withContents may replace it.
        display = new CraftingPlanDisplay(replayContext, attemptMetrics);
    }

    public void captureReserveTargets(ImprovedCraftingCalculation calculation) {
        recursiveReserveTargets = calculation.recursiveReserveTargets();
    }

    boolean executionValidated() {
        return executionValidated;
    }

    void markExecutionValidated() {
        executionValidated = true;
    }

    void useActualAllocationsForDisplay(ImprovedCraftingCalculation calculation) {
        // Rebuild the display from the recorded input allocations, if any.
        if (!inputAllocations.isEmpty()) {
            // The repaired display reads inputAllocations when its snapshot is built on the
            // metadata thread, not at this call.
            display = CraftingPlanDisplay.repaired(this, calculation, attemptMetrics);
        }
    }

    /**
     * Recalculates the intermediate amount from everything that yields the final output: pattern
     * outputs, recorded remainders, missing and emitted amounts, minus the requested amount. It
     * also turns circulation on.
     */
    void normalizeFinalOutputLedger(ImprovedCraftingCalculation calculation) {
        // Only recompute the intermediate amount when the final output is consumed by a recipe.
        boolean consumesFinal = inputAllocations.values().stream()
                .anyMatch(map -> map.get(finalOutput.what()) > 0L);
        // Besides the recorded allocations, any pattern that accepts the final output as an input
        // option also counts as consuming it.
        for (IPatternDetails pattern : patternTimes.keySet()) {
            // Any pseudo pattern in the plan makes the method return at once, leaving both the
            // amount and the flag as they were, even if consumption was already found.
            if (calculation.isPseudo(pattern)) {
                return;
            }
            for (IPatternDetails.IInput input : pattern.getInputs()) {
                for (GenericStack option : input.getPossibleInputs()) {
                    if (option.what().equals(finalOutput.what())) {
                        consumesFinal = true;
                    }
                }
            }
        }
        if (!consumesFinal) {
            return;
        }
        AEKey key = finalOutput.what();
        long produced = getFinalOutputCrafted(key, patternTimes);
        for (KeyCounter remainder : remainderAllocations.values()) {
            produced = KeyAmounts.add(key, produced, remainder.get(key));
        }
        produced = KeyAmounts.add(key, produced, missingItems.get(key));
        produced = KeyAmounts.add(key, produced, emittedItems.get(key));
        // Example: patterns produce 10, remainders add 2, missing 1, emitted 0, and 8 were
        // requested, so the intermediate is 10+2+1-8 = 5. A sum below the request clamps to 0.
        intermediateFinalOutputAmount = Math.max(0L, produced - finalOutput.amount());
        circulatesFinalOutput = true;
    }

    void recordRequiredItems(KeyCounter requiredItems) {
        this.requiredItems = requiredItems;
    }

    /**
     * Stores an immutable copy, so the caller may reuse or change its list.
     */
    void recordDispatchOrder(List<CraftingDispatchOrder.Batch> batches) {
        dispatchOrder = List.copyOf(batches);
    }

    public List<CraftingDispatchOrder.Batch> dispatchOrder() {
        return dispatchOrder;
    }

    void recordRemainderAllocations(Map<IPatternDetails, KeyCounter> allocations) {
        this.remainderAllocations = allocations;
    }

    Map<IPatternDetails, KeyCounter> remainderAllocations() {
        // Read-only view over the stored map; unlike inputAllocations(), this getter does not let
        // callers modify the map.
        return Collections.unmodifiableMap(remainderAllocations);
    }

    void recordInputAllocations(Map<IPatternDetails, KeyCounter> allocations) {
        this.inputAllocations = allocations;
    }

    Map<IPatternDetails, KeyCounter> inputAllocations() {
        return inputAllocations;
    }

    @Nullable
    KeyCounter requiredItems() {
        return requiredItems;
    }

    KeyCounter recursiveReserveTargets() {
        return recursiveReserveTargets;
    }

    /**
     * Builds a replacement plan for new contents. The receiver is not changed, but the new plan
     * shares its reserve targets and, when the pattern counts are equal, its allocation maps.
     */
    CraftingPlan withContents(
            KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems,
            Object2LongMap<IPatternDetails> patternTimes, ImprovedCraftingCalculation calculation
    ) {
        double extraBytes = 0;
        for (Object2LongMap.Entry<IPatternDetails> entry : patternTimes.object2LongEntrySet()) {
            // Only runs added relative to this plan cost bytes; patterns with fewer or equal runs
            // add nothing. For patterns absent from this plan, getLong yields the map's default
            // return value.
            long extraCrafts = entry.getLongValue() - this.patternTimes.getLong(entry.getKey());
            if (extraCrafts <= 0) {
                continue;
            }
            // One byte per additional craft, plus the bytes of its first input options.
            extraBytes += extraCrafts;
            for (IPatternDetails.IInput input : entry.getKey().getInputs()) {
                if (input.getPossibleInputs().length != 0) {
                    GenericStack option = input.getPossibleInputs()[0];
                    // Example: 3 extra crafts of an input whose first option is 2 units, with
                    // multiplier 1 and 8 units per byte, add 3*2*1/8*8 = 6. Adding 3 for the
                    // crafts themselves gives 9 bytes.
                    extraBytes += (double) extraCrafts * option.amount()
                            * input.getMultiplier() / option.what().getType().getAmountPerByte() * 8;
                }
            }
        }
        // Fractions are rounded up once for the total, and the addition saturates at
        // Long.MAX_VALUE instead of wrapping.
        long newBytes = LongMath.saturatedAdd(bytes, (long) Math.ceil(extraBytes));
        // Circulation stays on once set. It also turns on if any pattern in the new counts accepts
        // the final output as an input option.
        boolean resultCirculates = circulatesFinalOutput
                || patternTimes.keySet().stream()
                .flatMap(pattern -> Arrays.stream(pattern.getInputs()))
                .flatMap(input -> Arrays.stream(input.getPossibleInputs()))
                .anyMatch(option -> option.what().equals(finalOutput.what()));
        // With unchanged pattern counts the old intermediate is reused. Otherwise it is recomputed
        // as crafted final output minus the requested amount, clamped at zero.
        long resultIntermediate = patternTimes.equals(this.patternTimes)
                ? intermediateFinalOutputAmount
                : Math.max(0L, getFinalOutputCrafted(finalOutput.what(), patternTimes) - finalOutput.amount());
        if (resultCirculates) {
            // The reused amount already contains this plan's missing final output, so that is
            // removed before the new missing amount is added. For example, an old value of 5 with
            // 1 missing and 3 newly missing gives 5-1+3 = 7.
            if (patternTimes.equals(this.patternTimes)) {
                resultIntermediate -= this.missingItems.get(finalOutput.what());
            }
            resultIntermediate = KeyAmounts.add(finalOutput.what(), resultIntermediate, missingItems.get(finalOutput.what()));
        }
        // Simulation is decided only by the new missing items, not by this plan's flag, and the
        // tree and replay context are dropped.
        CraftingPlan result = new CraftingPlan(
                finalOutput,
                newBytes,
                !missingItems.isEmpty(),
                multiplePaths,
                usedItems,
                emittedItems,
                missingItems,
                resultIntermediate,
                patternTimes,
                null,
                temporaryProviders,
                null,
                attemptMetrics,
                resultCirculates
        );
        // Replaces the display the constructor built with a null replay context, so metadata is
        // rebuilt from the new counts and allocations.
        result.display = CraftingPlanDisplay.repaired(result, calculation, attemptMetrics);
        result.recursiveReserveTargets = recursiveReserveTargets;
        // Allocation maps are keyed to the old run counts, so they are carried over only when
        // those counts are unchanged. Otherwise the new plan starts with empty maps.
        if (patternTimes.equals(this.patternTimes)) {
            result.inputAllocations = inputAllocations;
            result.remainderAllocations = remainderAllocations;
        }
        return result;
    }

    /**
     * Sums output amount times run count over every pattern output matching the key. Example: a
     * pattern run 5 times that outputs 4, plus another run twice that outputs 1, gives 5*4 + 2*1 =
     * 22.
     */
    static long getFinalOutputCrafted(AEKey finalOutput, Object2LongMap<IPatternDetails> patternTimes) {
        long crafted = 0;
        for (Object2LongMap.Entry<IPatternDetails> entry : patternTimes.object2LongEntrySet()) {
            for (GenericStack out : entry.getKey().getOutputs()) {
                if (finalOutput.matches(out)) {
                    crafted = KeyAmounts.add(
                            finalOutput,
                            crafted,
                            KeyAmounts.multiply(finalOutput, entry.getLongValue(), out.amount())
                    );
                }
            }
        }
        return crafted;
    }

    @Override
    public GenericStack finalOutput() {
        return finalOutput;
    }

    @Override
    public long bytes() {
        return bytes;
    }

    @Override
    public boolean simulation() {
        return simulation;
    }

    @Override
    public boolean multiplePaths() {
        return multiplePaths;
    }

    @Override
    public KeyCounter usedItems() {
        return usedItems;
    }

    @Override
    public KeyCounter emittedItems() {
        return emittedItems;
    }

    @Override
    public KeyCounter missingItems() {
        return missingItems;
    }

    public long intermediateFinalOutputAmount() {
        return intermediateFinalOutputAmount;
    }

    /**
     * Example: with circulation, an intermediate of 8, a missing final output of 2 and 3 waiting
     * give 8-2+3 = 9. Without circulation the stored 8 is returned and the argument is ignored.
     */
    public long intermediateForSubmission(long waitingForFinalInput) {
        return circulatesFinalOutput
                // Exclude the missing final output and add back what waits for final input.
                ? KeyAmounts.add(
                finalOutput.what(),
                intermediateFinalOutputAmount - missingItems.get(finalOutput.what()),
                waitingForFinalInput
        )
                : intermediateFinalOutputAmount;
    }

    @Override
    public Object2LongMap<IPatternDetails> patternTimes() {
        return patternTimes;
    }

    /**
     * Delegates to the current display, so the result follows whichever display
     * useActualAllocationsForDisplay or withContents last installed. Repeated calls on the same
     * display share one future.
     */
    public CompletableFuture<CraftingPlanMetadata> requestMetadata() {
        return display.requestMetadata();
    }

    @Override
    public List<ICraftingProvider> pelvetia$temporaryProviders() {
        return temporaryProviders;
    }
}
