/*
 * Captures, as a value that cannot be changed afterwards, the inputs needed to run a crafting
 * calculation again. These are the level, the requested output, the strategy, the simulated
 * network inventory, the planning snapshot, extra patterns and providers, flags per pattern,
 * tuning values, and the pattern chosen for each key. createCalculation passes the whole context
 * to ImprovedCraftingCalculation.replay.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.pelvetia.crafting.inv.NetworkCraftingSimulationState;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

/** Planning state captured for replaying a crafting calculation. */
public final class CraftingMetadataReplayContext {
    private final Level level;
    private final GenericStack output;
    private final CalculationStrategy strategy;
    private final NetworkCraftingSimulationState networkInventory;
    private final CraftingPlanningSnapshot planningSnapshot;
    private final List<IPatternDetails> additionalPatterns;
    private final List<ICraftingProvider> temporaryProviders;
    /**
     * Keyed by pattern identity rather than equals, because the constructor copies it into an
     * IdentityHashMap; lookups must pass the same pattern instances.
     */
    private final Map<IPatternDetails, CompatibilityFlags> compatibilityFlags;
    private final long recursiveIngredientReserveAmount;
    private final boolean graphOptimizationEnabled;
    private final long calculatedAmount;
    private final boolean greedy;
    /**
     * The pattern chosen for each key; it is copied with Map.copyOf, which rejects null keys and
     * values.
     */
    private final Map<AEKey, IPatternDetails> choices;

    public CraftingMetadataReplayContext(Level level, GenericStack output,
            CalculationStrategy strategy, NetworkCraftingSimulationState networkInventory,
            CraftingPlanningSnapshot planningSnapshot, List<IPatternDetails> additionalPatterns,
            List<ICraftingProvider> temporaryProviders,
            Map<IPatternDetails, CompatibilityFlags> compatibilityFlags,
            long recursiveIngredientReserveAmount, boolean graphOptimizationEnabled,
            long calculatedAmount, boolean greedy, Map<AEKey, IPatternDetails> choices) {
        // Level, output, strategy, inventory and snapshot are kept by reference; only the
        // collections below are copied.
        this.level = level;
        this.output = output;
        this.strategy = strategy;
        this.networkInventory = networkInventory;
        this.planningSnapshot = planningSnapshot;
        // The collections are copied so later edits to the caller's lists and maps do not change
        // what is replayed, and List.copyOf rejects null elements.
        this.additionalPatterns = List.copyOf(additionalPatterns);
        this.temporaryProviders = List.copyOf(temporaryProviders);
        // The IdentityHashMap copy keeps a separate entry for each pattern instance, even for
        // patterns that are equal; the wrapper blocks writes.
        this.compatibilityFlags = Collections.unmodifiableMap(
                new IdentityHashMap<>(compatibilityFlags));
        this.recursiveIngredientReserveAmount = recursiveIngredientReserveAmount;
        this.graphOptimizationEnabled = graphOptimizationEnabled;
        this.calculatedAmount = calculatedAmount;
        this.greedy = greedy;
        this.choices = Map.copyOf(choices);
    }

    /** Creates a calculation that replays this captured state. */
    ImprovedCraftingCalculation createCalculation() {
        return ImprovedCraftingCalculation.replay(this);
    }

    /**
     * The accessors are package-private, so only code in this package can read the captured state.
     */
    Level level() { return level; }
    GenericStack output() { return output; }
    CalculationStrategy strategy() { return strategy; }
    NetworkCraftingSimulationState networkInventory() { return networkInventory; }
    CraftingPlanningSnapshot planningSnapshot() { return planningSnapshot; }
    List<IPatternDetails> additionalPatterns() { return additionalPatterns; }
    List<ICraftingProvider> temporaryProviders() { return temporaryProviders; }
    Map<IPatternDetails, CompatibilityFlags> compatibilityFlags() { return compatibilityFlags; }
    long recursiveIngredientReserveAmount() { return recursiveIngredientReserveAmount; }
    boolean graphOptimizationEnabled() { return graphOptimizationEnabled; }
    boolean greedy() { return greedy; }
    Map<AEKey, IPatternDetails> choices() { return choices; }
    long calculatedAmount() { return calculatedAmount; }

    /**
     * Two boolean flags stored against each pattern in compatibilityFlags; the record only carries
     * them.
     */
    public record CompatibilityFlags(boolean pseudo, boolean finalOutputPseudo) {
    }
}
