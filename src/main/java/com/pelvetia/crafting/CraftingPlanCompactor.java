/*
 * Turns a finished crafting plan into one that CraftingCpuReplay accepts, trying cheap repairs
 * before heavy ones. repair runs repairContents, an optional stock conversion, and then two passes
 * that lower missing items and used stock for as long as the replay still runs the result. The
 * heavy repairs build a compactor that indexes every key and recipe as integers, balances key
 * amounts by rank in fill, allocates variable input slots, trims surplus crafts, and replays the
 * crafts to measure the supply each key needs. rebuild then writes a new plan from that supply. A
 * compactor carries shared arrays (balance, shortfall, rank, stock, steps), and prepare must run
 * before any method that reads its index.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.core.AELog;
import appeng.crafting.pattern.AECraftingPattern;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntHeapPriorityQueue;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Repairs and compacts a finished {@link CraftingPlan} so that the crafting CPU can run it. Candidate plans are
 * checked by replaying the crafts cycle by cycle; recipes with variable input slots get their variants allocated
 * across the plan. Arithmetic uses checked operations, so an amount beyond the 64-bit range aborts the compaction
 * instead of becoming a small or negative amount.
 */
final class CraftingPlanCompactor {
    /**
     * Cap for step(), checked against a counter that fill, replay and replayGreedy reset at their
     * start; prepare also uses it to cap the number of distinct patterns.
     */
    private static final int MAX_STEPS = 1_000_000;
    /**
     * Cap on the outer rounds of a replay; each round tries every recipe, so a replay that keeps
     * borrowing without finishing ends with LIMIT or null.
     */
    private static final int MAX_REPLAY_ROUNDS = 100_000;
    /**
     * Cap on the passes allocate makes over a slot's candidates before the rest goes to the
     * default variant.
     */
    private static final int MAX_ALLOCATION_ROUNDS = 4096;
    /** Upper bound for following a slot's remainder chain. */
    private static final int MAX_CHAIN = 1024;
    /**
     * Cap on how often one replay may borrow when no recipe can run.
     */
    private static final int MAX_BORROWS = 4096;
    /**
     * run balances at most this many times while it sheds final-output stock that the crafts do
     * not consume.
     */
    private static final int MAX_OUTPUT_STOCK_ATTEMPTS = 8;
    /**
     * step() yields to the calculation's pause handling once every this many steps.
     */
    private static final int PAUSE_INTERVAL = 1024;
    /**
     * Marks a variant whose remainder has not been looked up yet in Slot.remaining; it differs
     * from -1, which caches "no remainder".
     */
    private static final int UNKNOWN = -2;

    /**
     * Source of network amounts, pausing, missing producers and assembler simulations.
     */
    private final ImprovedCraftingCalculation calculation;
    /**
     * Level handed to the slot validity callbacks; it may be null.
     */
    @Nullable
    private final Level level;
    /**
     * Indexed recipes; each Recipe.index equals its position here, because Recipe.of takes the
     * current size before prepare appends the recipe.
     */
    private final List<Recipe> recipes = new ArrayList<>();
    /**
     * Maps keys to the dense indices used by every long[] array here; an unknown key reads as -1.
     */
    private final Object2IntOpenHashMap<AEKey> keyIndex = new Object2IntOpenHashMap<>();
    /**
     * Inverse of keyIndex. It grows when remaining() indexes a newly met remainder key, so arrays
     * sized earlier can be shorter than it.
     */
    private final List<AEKey> keys = new ArrayList<>();
    /** Recipes that make more of each key than they consume. */
    private final List<List<Recipe>> producers = new ArrayList<>();
    /** Substitute candidates by AE2's primary key. */
    private final Map<Object, IntArrayList> groups = new Object2ObjectOpenHashMap<>();
    /** Whether any recipe has a variable input slot. */
    private boolean flexible;
    /** Whether the pre-compaction plan has a non-negative global balance (only stored for {@link #keepOrFail}). */
    private boolean planBalanced = true;
    /**
     * Index of the first key the plan's own counts leave short, and its negative amount;
     * keepOrFail reads them only when planBalanced is false.
     */
    private int unbalancedKey = -1;
    private long unbalancedAmount;
    /**
     * Step counter, reset at the start of each fill and each replay.
     */
    private int steps;
    /**
     * Working key balance of fill; it can be longer than keys because indexOf grows it in doubling
     * chunks.
     */
    private long[] balance = new long[0];
    /**
     * Positive amount that fill had to assume from outside for keys without producers; run adds it
     * to the supply.
     */
    private long[] shortfall = new long[0];
    /**
     * Result of rankFrom; keys indexed later fall back to Integer.MAX_VALUE through rankOf.
     */
    private int[] rank = new int[0];
    /**
     * Amount per key drawn from storage; rebuild turns up to this much of each taken amount into
     * used items and the rest into emitted or missing items.
     */
    private long[] stock = new long[0];

    private CraftingPlanCompactor(ImprovedCraftingCalculation calculation) {
        this.calculation = calculation;
        this.level = calculation.getLevel();
        // Lookups rely on -1 for an unknown key; for example, addAll skips such keys and rebuild
        // copies them from the plan unchanged.
        this.keyIndex.defaultReturnValue(-1);
    }

    /**
     * Produces a plan the crafting CPU can run: repairs its contents, tries a stock conversion for missing items,
     * then drops shortages and stock that returned remainders cover.
     */
    static CraftingPlan repair(CraftingPlan plan, ImprovedCraftingCalculation calculation) throws InterruptedException {
        // Contents are repaired first, because the stock conversion and both reduction passes
        // below start from a plan the replay can run.
        CraftingPlan repaired = repairContents(plan, calculation);
        // The conversion is tried only for missing items; a null result keeps the repaired plan.
        if (!repaired.missingItems().isEmpty()) {
            CraftingPlan converted = CraftingStockConversion.tryPlan(repaired, calculation);
            if (converted != null) {
                repaired = converted;
            }
        }
        // Shortages are lowered before stock, so the stock pass subtracts the final missing
        // amounts from the requirement.
        CraftingPlan minimized = removeReturnedShortages(repaired, calculation);
        return removeUnusedReturningStock(minimized, calculation);
    }

    /** Lowers used stock of a returned group to what the plan requires, if the CPU replay still runs it. */
    private static CraftingPlan removeUnusedReturningStock(CraftingPlan plan, ImprovedCraftingCalculation calculation)
            throws InterruptedException {
        KeyCounter required = plan.requiredItems();
        // Simulation plans, plans without a required-item count and plans without returned
        // remainders are left as they are.
        if (plan.simulation() || required == null || plan.remainderAllocations().isEmpty()) {
            return plan;
        }
        // Collects the primary keys of every item a remainder allocation returns; any variant
        // sharing one of them counts as returned.
        ObjectOpenHashSet<Object> returnedGroups = new ObjectOpenHashSet<>();
        for (KeyCounter returns : plan.remainderAllocations().values()) {
            for (AEKey key : returns.keySet()) {
                returnedGroups.add(key.getPrimaryKey());
            }
        }
        // Outputs of the plan's own patterns are excluded below, so stock of crafted keys is never
        // lowered in this pass.
        ObjectOpenHashSet<AEKey> primaryOutputs = new ObjectOpenHashSet<>();
        for (IPatternDetails pattern : plan.patternTimes().keySet()) {
            for (GenericStack output : pattern.getOutputs()) {
                primaryOutputs.add(output.what());
            }
        }
        KeyCounter used = new KeyCounter();
        boolean changed = false;
        for (Object2LongMap.Entry<AEKey> entry : plan.usedItems()) {
            AEKey key = entry.getKey();
            long amount = entry.getLongValue();
            if (returnedGroups.contains(key.getPrimaryKey()) && !primaryOutputs.contains(key)) {
                // Needed stock is what the plan requires minus what the missing and emitted items
                // already cover, floored at zero. Example: required 10, missing 2 and emitted 3
                // give 5, so a used amount of 8 drops to 5.
                long needed = Math.max(0L, required.get(key) - plan.missingItems().get(key) - plan.emittedItems().get(key));
                if (needed < amount) {
                    amount = needed;
                    changed = true;
                }
            }
            // A key lowered to zero leaves the used items entirely.
            if (amount > 0L) {
                KeyAmounts.addTo(used, key, amount);
            }
        }
        if (!changed) {
            return plan;
        }
        CraftingPlan trimmed = plan.withContents(
                used,
                plan.emittedItems(),
                plan.missingItems(),
                plan.patternTimes(),
                calculation
        );
        // The trimmed plan is only a candidate; if the replay rejects it, the plan comes back
        // unchanged.
        return CraftingCpuReplay.runs(trimmed, calculation) ? trimmed : plan;
    }

    /**
     * Returns the plan unchanged when the CPU replay runs it. Otherwise tries a compacted plan, then a plan with
     * rebound inputs, and finally adds whatever the replay still lacks to {@link CraftingPlan#missingItems()}.
     */
    private static CraftingPlan repairContents(CraftingPlan plan, ImprovedCraftingCalculation calculation) throws InterruptedException {
        // A plan without crafts can deliver its output only from emitted or missing items, so the
        // gap becomes missing. Example: output 10, emitted 4 and missing 0 add 6 missing.
        if (plan.patternTimes().isEmpty()) {
            AEKey output = plan.finalOutput().what();
            long lacking = plan.finalOutput().amount() - plan.emittedItems().get(output) - plan.missingItems().get(output);
            return lacking <= 0L ? plan : withMissing(plan, output, lacking, calculation);
        }
        // When some known pattern could produce a missing item, the plan is not accepted as is,
        // even if the replay runs it.
        boolean craftableMissing = !plan.missingItems().isEmpty()
                && !calculation.getMissingProducers(plan.missingItems()).isEmpty();
        // With assembler patterns, try whether the plan runs without its missing items.
        if (!plan.missingItems().isEmpty()
                && plan.patternTimes().keySet().stream().anyMatch(IMolecularAssemblerSupportedPattern.class::isInstance)) {
            // The same contents with an empty missing counter; this plan is kept when the replay
            // runs it without those items.
            CraftingPlan supplied = plan.withContents(
                    plan.usedItems(), plan.emittedItems(), new KeyCounter(), plan.patternTimes(), calculation);
            if (CraftingCpuReplay.runs(supplied, calculation)) {
                return supplied;
            }
        }
        // With nothing craftable missing, a plan the replay already runs needs no repair.
        if (!craftableMissing && CraftingCpuReplay.runs(plan, calculation)) {
            return plan;
        }
        AELog.crafting("Repairing a crafting plan for %s the crafting CPU could not run", plan.finalOutput());
        // Try a compacted plan first; a failed compaction falls back to the original plan.
        CraftingPlan compacted;
        try {
            compacted = compact(plan, calculation);
        } catch (AmountOverflowException overflow) {
            throw overflow;
        } catch (CraftingCalculationFailure | ArithmeticException unbalanced) {
            compacted = plan;
        }
        // compact returns the very same plan object when it keeps it, so the identity test
        // separates a real compaction from no change.
        if (compacted != plan && CraftingCpuReplay.runs(compacted, calculation)) {
            return compacted;
        }
        try {
            // A new compactor starts with empty indexes, because prepare appends recipes and keys
            // to the instance it runs on.
            CraftingPlan guarded = new CraftingPlanCompactor(calculation).repairInputChoices(plan);
            if (guarded != null) {
                return guarded;
            }
        } catch (AmountOverflowException overflow) {
            throw overflow;
        } catch (ArithmeticException overflow) {
            // Amounts overflowed while binding inputs; the compacted plan above remains the answer.
        }
        // What the replay of the compacted plan, or of the original plan if compaction failed,
        // still lacks is added to its missing items; if nothing is lacking, that plan is returned
        // as it is.
        KeyCounter lacking = CraftingCpuReplay.lacking(compacted, calculation);
        if (lacking.isEmpty()) {
            return compacted;
        }
        KeyCounter missing = new KeyCounter();
        KeyCounterOps.addAll(missing, compacted.missingItems());
        KeyCounterOps.addAll(missing, lacking);
        CraftingPlan result =
                compacted.withContents(compacted.usedItems(), compacted.emittedItems(), missing, compacted.patternTimes(), calculation);
        // The input allocations of the compacted plan are recorded on the result as well.
        result.recordInputAllocations(compacted.inputAllocations());
        return result;
    }

    /** Drops or lowers missing items of a group the plan returns as remainders, as far as the CPU replay allows. */
    private static CraftingPlan removeReturnedShortages(CraftingPlan plan, ImprovedCraftingCalculation calculation) throws InterruptedException {
        // Without missing items or returned remainders there is nothing this pass can lower.
        if (plan.missingItems().isEmpty() || plan.remainderAllocations().isEmpty()) {
            return plan;
        }
        ObjectOpenHashSet<Object> returnedGroups = new ObjectOpenHashSet<>();
        for (KeyCounter returns : plan.remainderAllocations().values()) {
            for (AEKey key : returns.keySet()) {
                returnedGroups.add(key.getPrimaryKey());
            }
        }
        // Only missing keys whose primary key matches a returned group are candidates.
        ObjectOpenHashSet<AEKey> candidates = new ObjectOpenHashSet<>();
        for (var key : plan.missingItems().keySet()) {
            if (returnedGroups.contains(key.getPrimaryKey())) {
                candidates.add(key);
            }
        }
        if (candidates.isEmpty()) {
            return plan;
        }
        // The first attempt drops every candidate shortage at once.
        KeyCounter missing = new KeyCounter();
        KeyCounterOps.addAll(missing, plan.missingItems());
        for (AEKey key : candidates) {
            missing.remove(key, missing.get(key));
        }
        missing.removeZeros();
        CraftingPlan supplied =
                plan.withContents(plan.usedItems(), plan.emittedItems(), missing, plan.patternTimes(), calculation);
        if (CraftingCpuReplay.runs(supplied, calculation)) {
            return supplied;
        }
        // Otherwise lower each candidate's missing amount to the smallest one the CPU replay accepts.
        for (AEKey key : candidates) {
            // Binary search per candidate over zero to the current missing amount, keeping the
            // smallest value the replay accepts; it relies on the replay accepting every amount
            // above an accepted one. Example: 8 missing and acceptance from 3 upward try 4 (runs),
            // 2 (fails), 3 (runs) and end at 3.
            long low = 0L;
            // Read from the current plan, so a candidate lowered earlier stays lowered while later
            // candidates are searched.
            long high = plan.missingItems().get(key);
            while (low < high) {
                long middle = low + (high - low) / 2L;
                missing = new KeyCounter();
                KeyCounterOps.addAll(missing, plan.missingItems());
                missing.set(key, middle);
                missing.removeZeros();
                supplied =
                        plan.withContents(plan.usedItems(), plan.emittedItems(), missing, plan.patternTimes(), calculation);
                if (CraftingCpuReplay.runs(supplied, calculation)) {
                    high = middle;
                    // The accepted plan becomes the base for the following trials and candidates.
                    plan = supplied;
                } else {
                    low = middle + 1L;
                }
            }
        }
        return plan;
    }

    /**
     * Compacts the plan with a fresh compactor. An ArithmeticException inside run falls back to
     * repairAsIs on the same compactor, and a second one falls back to keepOrFail, while
     * AmountOverflowException propagates unchanged. A plan without crafts gets the same output-gap
     * handling as in repairContents.
     */
    static CraftingPlan compact(CraftingPlan plan, ImprovedCraftingCalculation calculation)
            throws InterruptedException {
        if (plan.patternTimes().isEmpty()) {
            AEKey output = plan.finalOutput().what();
            long lacking = plan.finalOutput().amount() - plan.emittedItems().get(output) - plan.missingItems().get(output);
            return lacking <= 0L ? plan : withMissing(plan, output, lacking, calculation);
        }
        CraftingPlanCompactor compactor = new CraftingPlanCompactor(calculation);
        try {
            // runsAsIs is reached only when neither of the first two tests holds, because ||
            // short-circuits; it overwrites stock, but the compacted plan is already built by
            // then.
            CraftingPlan compacted = compactor.run(plan);
            // Keep the original plan only when it has no variable slots, misses less and runs as it is.
            return compactor.flexible || total(compacted.missingItems()) <= total(plan.missingItems()) || !compactor.runsAsIs(plan)
                    ? compacted
                    : plan;
        } catch (AmountOverflowException overflow) {
            throw overflow;
        } catch (ArithmeticException overflow) {
            try {
                // repairAsIs works on this compactor's recipes and keys as run left them.
                return compactor.repairAsIs(plan);
            } catch (AmountOverflowException amountOverflow) {
                throw amountOverflow;
            } catch (ArithmeticException again) {
                // keepOrFail depends on planBalanced, which stays true unless run got as far as
                // its balance check.
                return compactor.keepOrFail(plan);
            }
        }
    }

    /**
     * Binds each input of non-substituting patterns to the variants at hand and recomputes the craft counts in
     * dependency order, keeping at least the calculated counts. Returns null when such a plan cannot be built or
     * the CPU replay does not run it.
     */
    @Nullable
    private CraftingPlan repairInputChoices(CraftingPlan plan) throws InterruptedException {
        // Only plans whose recipes can all be modelled and that have at least one variable slot
        // are handled here.
        if (!prepare(plan) || !flexible) {
            return null;
        }
        // The final output must have exactly one producer, so that demand can start from that one
        // recipe.
        int finalKey = keyIndex.getInt(plan.finalOutput().what());
        if (finalKey < 0 || producers.get(finalKey).size() != 1) {
            return null;
        }
        // Stock for the other keys is the larger of plan use and network amount; the final key
        // keeps only the plan's use, so stored final items are not counted on.
        stock = new long[keys.size()];
        for (int key = 0; key < stock.length; key++) {
            stock[key] = key == finalKey
                    ? plan.usedItems().get(keys.get(key))
                    : Math.max(plan.usedItems().get(keys.get(key)), calculation.getNetworkAmount(keys.get(key)));
        }
        // available is stock plus emitted items; the craft counts below are computed against it.
        long[] available = stock.clone();
        addAll(available, plan.emittedItems());
        ArrayList<Int2LongLinkedOpenHashMap> inputs = new ArrayList<>(recipes.size());
        ArrayList<IntArrayList> dependencies = new ArrayList<>(recipes.size());
        int[] consumers = new int[recipes.size()];
        for (Recipe recipe : recipes) {
            calculation.handlePausing();
            // Pseudo patterns end this repair, and so do assembler patterns unless they are native
            // crafting patterns that substitute neither items nor fluids.
            if (PseudoPatternDetails.isPseudo(recipe.pattern) || recipe.pattern instanceof IMolecularAssemblerSupportedPattern assembler
                    && (!(assembler instanceof AECraftingPattern nativePattern)
                            || nativePattern.canSubstitute() || nativePattern.canSubstituteFluids())) {
                return null;
            }
            // Recipes that both consume and produce the same key are not handled here.
            for (int i = 0; i < recipe.keys.length; i++) {
                if (recipe.in[i] > 0L && recipe.out[i] > 0L) {
                    return null;
                }
            }

            // bound maps each key to the amount one craft is charged for it; an input adds its
            // full amount to every included variant. Example: an input of 2 with variants A and B
            // both at hand charges 2 to A and 2 to B.
            Int2LongLinkedOpenHashMap bound = new Int2LongLinkedOpenHashMap();
            for (IPatternDetails.IInput input : recipe.pattern.getInputs()) {
                GenericStack[] possible = input.getPossibleInputs();
                IntOpenHashSet included = new IntOpenHashSet(possible.length);
                for (GenericStack variant : possible) {
                    // Inputs that leave a remainder are not handled here.
                    if (input.getRemainingKey(variant.what()) != null) {
                        return null;
                    }
                    int key = keyIndex.getInt(variant.what());
                    // A variant is included when it is the only one, when some of it is available,
                    // when it has a producer, or when the plan lists it as missing.
                    if (possible.length == 1 || available[key] > 0L || !producers.get(key).isEmpty()
                            || plan.missingItems().get(variant.what()) > 0L) {
                        included.add(key);
                    }
                }
                // If no variant qualifies, the first listed variant is charged.
                if (included.isEmpty()) {
                    included.add(keyIndex.getInt(possible[0].what()));
                }
                long amount = Math.multiplyExact(possible[0].amount(), input.getMultiplier());
                for (int key : included) {
                    bound.put(key, Math.addExact(bound.get(key), amount));
                }
            }
            inputs.add(bound);
            // before lists the single producer of each charged key once per recipe; consumers
            // counts, for each producer, how many recipes depend on it.
            IntArrayList before = new IntArrayList();
            IntOpenHashSet seen = new IntOpenHashSet(bound.size());
            for (int key : bound.keySet()) {
                List<Recipe> makers = producers.get(key);
                if (makers.size() > 1) {
                    // Several producers make the order ambiguous.
                    return null;
                }
                if (!makers.isEmpty()) {
                    int producer = makers.getFirst().index;
                    if (seen.add(producer)) {
                        before.add(producer);
                        consumers[producer]++;
                    }
                }
            }
            dependencies.add(before);
        }

        // Topological ordering: recipes that nothing depends on start the order, and a producer is
        // appended only after all of its consumers have added their demand.
        IntArrayList order = new IntArrayList();
        for (int i = 0; i < consumers.length; i++) {
            if (consumers[i] == 0) {
                order.add(i);
            }
        }
        long[] demand = new long[keys.size()];
        long[] produced = new long[keys.size()];
        long[] times = new long[recipes.size()];
        demand[finalKey] = plan.finalOutput().amount();
        for (int next = 0; next < order.size(); next++) {
            calculation.handlePausing();
            int index = order.getInt(next);
            Recipe recipe = recipes.get(index);
            // At least the plan's own count is kept.
            long crafts = recipe.limit;
            for (int i = 0; i < recipe.keys.length; i++) {
                int key = recipe.keys[i];
                // Extra crafts cover the demand above what is available, rounded up. Example:
                // demand 10, available 3 and an output of 4 per craft give ceil(7/4) = 2 crafts.
                if (recipe.out[i] > 0L && demand[key] > available[key]) {
                    crafts = Math.max(crafts, ceilDiv(demand[key] - available[key], recipe.out[i]));
                }
            }
            times[index] = crafts;
            for (int i = 0; i < recipe.keys.length; i++) {
                int key = recipe.keys[i];
                produced[key] = Math.addExact(produced[key], Math.multiplyExact(recipe.out[i], crafts));
            }
            for (Int2LongMap.Entry input : inputs.get(index).int2LongEntrySet()) {
                int key = input.getIntKey();
                // The inputs of these crafts raise the demand that their producers see later in
                // the order.
                demand[key] = Math.addExact(demand[key], Math.multiplyExact(input.getLongValue(), crafts));
            }
            for (int producer : dependencies.get(index)) {
                if (--consumers[producer] == 0) {
                    order.add(producer);
                }
            }
        }
        // A shorter order means a dependency cycle kept some recipes from being reached.
        if (order.size() != recipes.size()) {
            return null;
        }

        // The amount taken from outside is demand minus produced, floored at zero; rebuild splits
        // it into used, emitted and missing items.
        long[] taken = new long[keys.size()];
        for (int key = 0; key < taken.length; key++) {
            taken[key] = Math.max(0L, demand[key] - produced[key]);
        }
        CraftingPlan guarded = rebuild(plan, times, taken);
        // Prefer the plan without missing items if the CPU replay runs it.
        if (!guarded.missingItems().isEmpty()) {
            CraftingPlan supplied = guarded.withContents(
                    guarded.usedItems(), guarded.emittedItems(), new KeyCounter(), guarded.patternTimes(), calculation);
            if (CraftingCpuReplay.runs(supplied, calculation)) {
                return supplied;
            }
        }
        return CraftingCpuReplay.runs(guarded, calculation) ? guarded : null;
    }

    /**
     * Indexes every recipe of the plan and of the missing items' producers; false when a recipe cannot be modelled
     * or there are too many of them.
     */
    private boolean prepare(CraftingPlan plan) {
        // Tracks which patterns are already indexed, so that missing producers the plan already
        // crafts are not added twice.
        ObjectOpenHashSet<IPatternDetails> included = new ObjectOpenHashSet<>();
        for (Object2LongMap.Entry<IPatternDetails> entry : plan.patternTimes().object2LongEntrySet()) {
            // Patterns with no crafts in the plan are skipped here; they can still come back as
            // missing producers.
            if (entry.getLongValue() <= 0L) {
                continue;
            }
            // The plan's count becomes the recipe's limit, the ceiling that fill respects on its
            // first try.
            Recipe recipe = Recipe.of(entry.getKey(), entry.getLongValue(), this);
            if (recipe == null) {
                return false;
            }
            recipes.add(recipe);
            included.add(entry.getKey());
            flexible |= recipe.slots.length > 0;
        }
        if (!plan.missingItems().isEmpty()) {
            // Producers of missing items enter with limit 0, so only the unlimited fill gives them
            // crafts.
            for (IPatternDetails pattern : calculation.getMissingProducers(plan.missingItems())) {
                if (!included.add(pattern)) {
                    continue;
                }
                // included also counts the plan's own patterns, so the cap covers all patterns
                // together.
                if (included.size() > MAX_STEPS) {
                    return false;
                }
                Recipe recipe = Recipe.of(pattern, 0L, this);
                if (recipe == null) {
                    return false;
                }
                recipes.add(recipe);
                flexible |= recipe.slots.length > 0;
            }
        }
        return true;
    }

    /**
     * Builds the compacted plan: it indexes the recipes, ranks keys from the final output, fills
     * the balance to get craft counts, and replays those counts to learn how much supply each key
     * needs. A stage that cannot finish hands over to repairAsIs; a plan that cannot be modelled,
     * or whose output is not indexed, comes back unchanged.
     */
    private CraftingPlan run(CraftingPlan plan) throws InterruptedException {
        if (!prepare(plan)) {
            return plan;
        }

        int finalKey = keyIndex.getInt(plan.finalOutput().what());
        if (finalKey < 0) {
            return plan;
        }

        // Producers whose first output is the key come first.
        for (int key = 0; key < producers.size(); key++) {
            AEKey what = keys.get(key);
            // The comparator puts recipes whose first listed output is the key ahead of the rest;
            // List.sort is stable, so the order inside each group stays as it was.
            producers.get(key).sort((a, b) -> Boolean.compare(!a.makesFirst(what), !b.makesFirst(what)));
        }
        // The rank must exist before fill, whose queue orders keys by it.
        rank = rankFrom(finalKey);

        // As in repairInputChoices, stock for the final key is only what the plan used.
        stock = new long[keys.size()];
        long[] planUsed = new long[keys.size()];
        addAll(planUsed, plan.usedItems());
        for (int key = 0; key < stock.length; key++) {
            stock[key] = key == finalKey
                    ? planUsed[key]
                    : Math.max(planUsed[key], calculation.getNetworkAmount(keys.get(key)));
        }
        long[] available = stock.clone();
        addAll(available, plan.emittedItems());
        // initial is the balance fill starts from: the supply minus the requested output. Example:
        // no final items in stock and a request of 64 leave -64 on the final key, which seeds the
        // queue.
        long[] initial = available.clone();
        initial[finalKey] = Math.subtractExact(initial[finalKey], plan.finalOutput().amount());

        // The plan counts serve as limits; producers of missing items get 0.
        long[] limits = new long[recipes.size()];
        for (Recipe recipe : recipes) {
            limits[recipe.index] = recipe.limit;
        }

        // Without variable slots, record the first key the plan's own counts leave short, for keepOrFail.
        if (!flexible) {
            // Missing items count as supply here, and each recipe runs exactly its plan count.
            long[] planBalance = initial.clone();
            addAll(planBalance, plan.missingItems());
            for (Recipe recipe : recipes) {
                recipe.apply(planBalance, recipe.limit);
            }
            for (int key = 0; key < planBalance.length; key++) {
                if (planBalance[key] < 0L) {
                    planBalanced = false;
                    unbalancedKey = key;
                    unbalancedAmount = planBalance[key];
                    break;
                }
            }
        }
        long[] times = null;
        for (int attempt = 0; attempt < MAX_OUTPUT_STOCK_ATTEMPTS; attempt++) {
            // Retry without craft limits when the limited balance fails.
            times = fill(initial, limits);
            // With limits the producers may run out of room; the unlimited retry lets any producer
            // take as many crafts as it needs.
            if (times == null) {
                long[] unlimited = new long[limits.length];
                Arrays.fill(unlimited, Long.MAX_VALUE);
                times = fill(initial, unlimited);
            }
            if (times == null) {
                break;
            }
            // Drop final-output stock that the crafts do not consume, then balance again.
            long consumed = consumedOf(finalKey, times);
            // Stock at or below what the crafts consume ends the loop, as does a failed fill.
            if (stock[finalKey] <= consumed) {
                break;
            }
            // Example: 10 final items in stock and crafts that consume 4 lower the stock to 4 and
            // take 6 off both available and initial before the next fill.
            long excess = stock[finalKey] - consumed;
            stock[finalKey] = consumed;
            available[finalKey] -= excess;
            initial[finalKey] -= excess;
        }
        if (times == null) {
            return repairAsIs(plan);
        }

        // Keys that fill left short without a producer are added to the supply, so the replays
        // treat them as present; rebuild later reports the part not covered by stock or emitted
        // items as missing.
        long[] grownSupply = Arrays.copyOf(available, keys.size());
        for (int key = 0; key < grownSupply.length; key++) {
            grownSupply[key] = Math.addExact(grownSupply[key], shortfall[key]);
        }
        // Without variable slots, trim the stock to what the CPU replay requires, if that plan still runs.
        if (!flexible) {
            // balanced uses the full grown supply; requiredStock from the CPU replay then gives
            // smaller contents, which are kept only when the replay runs them.
            CraftingPlan balanced = rebuild(plan, times, grownSupply);
            KeyCounter required = CraftingCpuReplay.requiredStock(balanced, calculation);
            if (required != null) {
                long[] taken = new long[grownSupply.length];
                addAll(taken, required);
                CraftingPlan trimmed = rebuild(plan, times, taken);
                return CraftingCpuReplay.runs(trimmed, calculation) ? trimmed : balanced;
            }
        }
        // Grow the supply by what the replay has to borrow, then take only what the replay actually touches.
        long[] demand = new long[keys.size()];
        demand[finalKey] = plan.finalOutput().amount();
        long[] borrowed = new long[grownSupply.length];
        // The first replay borrows whatever blocks progress, and the borrowed amounts are then
        // added to the supply.
        if (replay(times, grownSupply, demand, borrowed) == null) {
            return repairAsIs(plan);
        }
        for (int key = 0; key < grownSupply.length; key++) {
            grownSupply[key] = Math.addExact(grownSupply[key], borrowed[key]);
        }
        // The second replay, without borrowing, must succeed on the grown supply; it reports the
        // lowest level each key reached.
        long[] lowest = replay(times, grownSupply, demand);
        if (lowest == null) {
            return repairAsIs(plan);
        }
        // Example for the loop below: a supply of 10 for a key whose level never falls below 3
        // during the run gives a taken amount of 7.
        long[] taken = new long[grownSupply.length];
        for (int key = 0; key < grownSupply.length; key++) {
            // The lowest level reached during the run, not the final one, shows what was needed.
            taken[key] = grownSupply[key] - lowest[key];
        }
        // Keep the grown supply when the minimum does not replay.
        if (replay(times, taken, demand) == null) {
            taken = grownSupply;
        }
        return rebuild(plan, times, taken);
    }

    /** Total amount of the key the given craft counts consume, including slot allocations. */
    private long consumedOf(int key, long[] times) {
        // Fixed inputs count their amount times the recipe's crafts; each slot adds its amount
        // times the crafts allocated to this key, which fill has just set.
        long consumed = 0L;
        for (Recipe recipe : recipes) {
            for (int i = 0; i < recipe.keys.length; i++) {
                if (recipe.keys[i] == key && recipe.in[i] > 0L) {
                    consumed = Math.addExact(consumed, Math.multiplyExact(recipe.in[i], times[recipe.index]));
                }
            }
            for (Slot slot : recipe.slots) {
                consumed = Math.addExact(consumed, Math.multiplyExact(slot.amount, slot.allocation.get(key)));
            }
        }
        return consumed;
    }

    /**
     * Keeps the plan's craft counts and adds what a greedy replay has to borrow; falls back to
     * {@link #keepOrFail} when the replay does not finish.
     */
    private CraftingPlan repairAsIs(CraftingPlan plan) throws InterruptedException {
        // Without an output index or any recipe, only keepOrFail is left.
        int finalKey = keyIndex.getInt(plan.finalOutput().what());
        if (finalKey < 0 || recipes.isEmpty()) {
            return keepOrFail(plan);
        }
        // The plan counts stay as they are; slot allocations are cleared because replayGreedy
        // records its own variant choices into them.
        long[] times = new long[recipes.size()];
        for (Recipe recipe : recipes) {
            times[recipe.index] = recipe.limit;
            for (Slot slot : recipe.slots) {
                slot.allocation.clear();
            }
        }
        // Stock here is only the plan's used items, not the network amount, and the missing items
        // join the supply.
        stock = new long[keys.size()];
        addAll(stock, plan.usedItems());
        long[] supply = stock.clone();
        addAll(supply, plan.emittedItems());
        addAll(supply, plan.missingItems());
        long[] demand = new long[keys.size()];
        demand[finalKey] = plan.finalOutput().amount();
        long[] borrowed = new long[keys.size()];
        // The final output is passed as the avoided variant, so slots take it last.
        if (replayGreedy(times, supply, demand, borrowed, finalKey) != Replay.DONE) {
            return keepOrFail(plan);
        }

        // The supply plus everything the replay borrowed.
        long[] taken = Arrays.copyOf(supply, keys.size());
        for (int key = 0; key < taken.length; key++) {
            // keys.size() can grow during the replay when a remainder key is indexed, which leaves
            // taken longer than borrowed; such extra keys have nothing borrowed.
            taken[key] = Math.addExact(taken[key], key < borrowed.length ? borrowed[key] : 0L);
        }
        return rebuild(plan, times, taken);
    }

    /** Whether a greedy replay runs the plan's craft counts from its own contents without borrowing. */
    private boolean runsAsIs(CraftingPlan plan) throws InterruptedException {
        // Uses the same setup as repairAsIs; any borrowed amount means the plan's own contents do
        // not suffice.
        int finalKey = keyIndex.getInt(plan.finalOutput().what());
        if (finalKey < 0) {
            return false;
        }
        long[] times = new long[recipes.size()];
        for (Recipe recipe : recipes) {
            times[recipe.index] = recipe.limit;
        }
        stock = new long[keys.size()];
        addAll(stock, plan.usedItems());
        long[] supply = stock.clone();
        addAll(supply, plan.emittedItems());
        addAll(supply, plan.missingItems());
        long[] demand = new long[keys.size()];
        demand[finalKey] = plan.finalOutput().amount();
        long[] borrowed = new long[keys.size()];
        if (replayGreedy(times, supply, demand, borrowed, finalKey) != Replay.DONE) {
            return false;
        }
        for (long amount : borrowed) {
            if (amount > 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * DONE means every craft ran and the demand was met, with borrowing if needed; SHORT means
     * nothing was left to borrow; LIMIT means a round, step or borrow cap was hit.
     */
    private enum Replay {
        DONE,
        SHORT,
        LIMIT
    }

    /**
     * Replays the craft counts, choosing slot variants greedily and recording the choices in the slot allocations.
     * Whatever blocks progress or is lacking for the demand at the end is borrowed.
     */
    private Replay replayGreedy(long[] times, long[] supply, long[] demand, long[] borrowed, int avoided) throws InterruptedException {
        // Steps restart for this replay.
        steps = 0;
        // Copied to the current key count, since the supply may have been sized before keys were
        // indexed later.
        long[] inventory = Arrays.copyOf(supply, keys.size());
        long[] lowest = inventory.clone();
        long[] left = times.clone();
        long remaining = 0L;
        for (long value : left) {
            remaining = Math.addExact(remaining, value);
        }
        Batch batch = new Batch();
        int rounds = 0;
        int borrows = 0;
        // Each round tries every recipe in index order and runs batches until the recipe blocks;
        // borrowing happens only after a round without progress.
        while (remaining > 0L) {
            if (++rounds > MAX_REPLAY_ROUNDS) {
                return Replay.LIMIT;
            }
            boolean progress = false;
            for (Recipe recipe : recipes) {
                while (left[recipe.index] > 0L) {
                    // Recipes without slots run from their fixed keys alone; the others need a
                    // variant choice for each batch.
                    long crafts = recipe.slots.length == 0 ? recipe.runnable(inventory, left[recipe.index])
                            : prepareGreedyBatch(recipe, inventory, left[recipe.index], batch, avoided);
                    if (crafts <= 0L) {
                        break;
                    }
                    if (recipe.slots.length == 0) {
                        recipe.run(inventory, lowest, crafts);
                    } else {
                        batch.run(inventory, lowest, crafts);
                        for (int s = 0; s < recipe.slots.length; s++) {
                            // The chosen variants of each batch are recorded, building the
                            // allocation that consumedOf and replay read later.
                            recipe.slots[s].allocation.addTo(batch.variants[s], crafts);
                        }
                    }
                    left[recipe.index] -= crafts;
                    remaining -= crafts;
                    progress = true;
                    if (!step()) {
                        return Replay.LIMIT;
                    }
                }
            }
            if (progress) {
                continue;
            }
            if (++borrows > MAX_BORROWS) {
                return Replay.LIMIT;
            }
            // A false result means no unfinished recipe lacked anything, so the replay cannot
            // advance.
            if (!borrowGreedy(left, inventory, borrowed)) {
                return Replay.SHORT;
            }
        }
        // After all crafts, any demanded key below its target is borrowed up to it.
        for (int key = 0; key < demand.length; key++) {
            if (inventory[key] < demand[key]) {
                borrow(key, demand[key] - inventory[key], inventory, borrowed);
            }
        }
        return Replay.DONE;
    }

    /**
     * Chooses one variant per slot for a whole batch of identical crafts, then lets the batch
     * decide how many crafts the inventory supports.
     */
    private long prepareGreedyBatch(Recipe recipe, long[] inventory, long wanted, Batch batch, int avoided) {
        batch.reset(recipe);
        for (int s = 0; s < recipe.slots.length; s++) {
            Slot slot = recipe.slots[s];
            int chosen = -1;
            IntArrayList candidates = candidates(slot);
            // The avoided variant is tried last.
            if (candidates.rem(avoided)) {
                candidates.add(avoided);
            }
            for (int i = 0; i < candidates.size(); i++) {
                int variant = candidates.getInt(i);
                // The variant must cover this slot plus what the batch already takes of it through
                // fixed inputs or earlier slots. Example: a fixed input taking 1 of a key and a
                // slot of amount 1 on the same key need 2 in inventory. The length check skips
                // keys indexed after the inventory was sized.
                if (variant < inventory.length && inventory[variant] >= slot.amount + batch.inputOf(variant)) {
                    chosen = variant;
                    break;
                }
            }
            if (chosen < 0) {
                return 0L;
            }
            batch.variants[s] = chosen;
            // The slot amount is charged as an input of the chosen variant.
            batch.add(chosen, slot.amount, 0L);
            // The chosen variant's remainder comes back as an output of the batch.
            int remaining = remaining(slot, chosen);
            if (remaining >= 0 && remaining < inventory.length) {
                batch.add(remaining, 0L, slot.amount);
            }
        }
        // The craft count is limited by every key of the batch together, fixed and chosen alike.
        return batch.runnable(inventory, wanted);
    }

    /**
     * Finds the first unfinished recipe that lacks anything for one craft and borrows its gap;
     * later recipes are left alone in that call.
     */
    private boolean borrowGreedy(long[] left, long[] inventory, long[] borrowed) {
        for (Recipe recipe : recipes) {
            if (left[recipe.index] <= 0L) {
                continue;
            }
            boolean any = false;
            for (int i = 0; i < recipe.keys.length; i++) {
                // Fixed inputs are topped up to what one craft needs.
                long lacking = recipe.in[i] - inventory[recipe.keys[i]];
                if (lacking > 0L) {
                    borrow(recipe.keys[i], lacking, inventory, borrowed);
                    any = true;
                }
            }
            // A variant that is also a fixed input must cover both, as in prepareGreedyBatch.
            Batch fixedInputs = new Batch();
            fixedInputs.reset(recipe);
            for (Slot slot : recipe.slots) {
                boolean covered = false;
                for (int variant : slot.fixed) {
                    if (inventory[variant] >= slot.amount + fixedInputs.inputOf(variant) && valid(slot, variant)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    // With no fixed variant covering the slot, the first fixed variant is borrowed
                    // up to the slot amount plus its fixed use. Example: slot amount 2, fixed use
                    // 1 and inventory 1 borrow 2.
                    borrow(slot.fixed[0], slot.amount + fixedInputs.inputOf(slot.fixed[0]) - inventory[slot.fixed[0]],
                            inventory, borrowed);
                    any = true;
                }
            }
            if (any) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a plan with the amount added to one key's missing items, keeping everything else.
     */
    private static CraftingPlan withMissing(CraftingPlan plan, AEKey what, long amount, ImprovedCraftingCalculation calculation) {
        KeyCounter missing = new KeyCounter();
        KeyCounterOps.addAll(missing, plan.missingItems());
        KeyAmounts.addTo(missing, what, amount);
        return plan.withContents(plan.usedItems(), plan.emittedItems(), missing, plan.patternTimes(), calculation);
    }

    /**
     * Saturated addition keeps the total at Long.MAX_VALUE instead of wrapping, which is enough
     * for the comparison in compact.
     */
    private static long total(KeyCounter counter) {
        long total = 0L;
        for (var entry : counter) {
            total = LongMath.saturatedAdd(total, entry.getLongValue());
        }
        return total;
    }

    /** Returns the plan unchanged unless its balance was found short, in which case the calculation fails. */
    private CraftingPlan keepOrFail(CraftingPlan plan) {
        // planBalanced is cleared only by run, and only for plans without variable slots.
        if (planBalanced) {
            return plan;
        }
        AELog.info("Refusing an unbalanced crafting plan for %s", plan.finalOutput());
        // The short amount is negated through BigInteger, so even Long.MIN_VALUE prints as a
        // positive number.
        throw CraftingCalculationFailure.withDetails("pelvetia.crafting_plan_unbalanced",
                plan.finalOutput().what().getDisplayName().copy(),
                Long.toString(plan.finalOutput().amount()),
                keys.get(unbalancedKey).getDisplayName().copy(),
                BigInteger.valueOf(unbalancedAmount).negate().toString());
    }

    /**
     * Adds positive amounts of indexed keys and ignores other entries; a sum beyond the long range
     * throws ArithmeticException.
     */
    private void addAll(long[] target, KeyCounter counter) {
        KeyCounterOps.forEach(counter, (entryKey, entryAmount) -> {
            int key = keyIndex.getInt(entryKey);
            if (key >= 0 && entryAmount > 0L) {
                target[key] = Math.addExact(target[key], entryAmount);
            }
        });
    }

    /**
     * Returns the key's index, registering the key with a producer list and with its primary-key
     * group the first time it is seen.
     */
    private int indexOf(AEKey key) {
        int index = keyIndex.getInt(key);
        if (index < 0) {
            index = keys.size();
            keyIndex.put(key, index);
            keys.add(key);
            producers.add(new ArrayList<>(1));
            groups.computeIfAbsent(key.getPrimaryKey(), k -> new IntArrayList(1)).add(index);
            // balance and shortfall grow by doubling, to at least 16, so the new index always
            // fits. Example: with 16 entries, index 16 grows both arrays to 32.
            if (balance.length <= index) {
                balance = Arrays.copyOf(balance, Math.max(16, balance.length * 2));
                shortfall = Arrays.copyOf(shortfall, balance.length);
            }
        }
        return index;
    }

    /**
     * Balances every negative key by rank with its producers, allocates the variable slots of the added crafts
     * in waves, and trims surplus crafts at the end. Keys without producers are recorded as shortfall; returns null
     * when a produced key stays short or the step limit is reached.
     */
    private long[] fill(long[] initial, long[] limits) throws InterruptedException {
        // Each fill starts from a fresh step count, balance and shortfall.
        steps = 0;
        balance = Arrays.copyOf(initial, Math.max(initial.length, balance.length));
        shortfall = new long[balance.length];
        // Allocations and pending crafts from an earlier fill are discarded, so consumedOf and the
        // replays see only this result.
        for (Recipe recipe : recipes) {
            for (Slot slot : recipe.slots) {
                slot.allocation.clear();
                slot.pending = 0L;
            }
        }
        List<Slot> pending = new ArrayList<>();
        long[] times = new long[recipes.size()];
        // Lower rank first: a key is balanced before the inputs of its producers, which lets the
        // demand on those inputs accumulate first.
        IntHeapPriorityQueue queue = new IntHeapPriorityQueue((a, b) -> Integer.compare(rankOf(a), rankOf(b)));
        // queued keeps a key from entering the queue twice.
        BitSet queued = new BitSet();
        IntArrayList touched = new IntArrayList();
        // Every key that starts negative is queued.
        for (int key = 0; key < initial.length; key++) {
            if (initial[key] < 0L) {
                queue.enqueue(key);
                queued.set(key);
            }
        }
        while (true) {
            // An empty queue starts a wave: all slots that gained crafts since the last wave are
            // allocated, and the keys the allocation left negative are queued again.
            if (queue.isEmpty()) {
                if (pending.isEmpty()) {
                    break;
                }
                // Larger slot amounts are allocated first.
                pending.sort((a, b) -> Long.compare(b.amount, a.amount));
                touched.clear();
                for (Slot slot : pending) {
                    long crafts = slot.pending;
                    slot.pending = 0L;
                    if (!allocate(slot, crafts, touched)) {
                        return null;
                    }
                }
                pending.clear();
                // Requeue the keys the allocation left short.
                for (int i = 0; i < touched.size(); i++) {
                    int other = touched.getInt(i);
                    if (balance[other] < 0L && !queued.get(other)) {
                        queue.enqueue(other);
                        queued.set(other);
                    }
                }
                continue;
            }
            int key = queue.dequeueInt();
            queued.clear(key);
            // Producers are tried in their sorted order until the key is no longer negative.
            for (Recipe recipe : producers.get(key)) {
                if (balance[key] >= 0L) {
                    break;
                }
                // room is how many more crafts the limit allows; with the unlimited array it is
                // Long.MAX_VALUE minus the current count.
                long room = limits[recipe.index] - times[recipe.index];
                long net = recipe.net(key);
                if (room <= 0L || net <= 0L) {
                    continue;
                }
                // The crafts needed to bring the key to zero, rounded up and capped by room.
                // Example: a balance of -10 and a net output of 4 give 3 crafts, leaving the key
                // at +2.
                long crafts = Math.min(room, ceilDiv(-balance[key], net));
                times[recipe.index] += crafts;
                recipe.apply(balance, crafts);
                touched.clear();
                for (int other : recipe.keys) {
                    touched.add(other);
                }
                // Slot inputs are not charged yet; their crafts collect in pending until the next
                // wave.
                for (Slot slot : recipe.slots) {
                    if (slot.pending == 0L) {
                        pending.add(slot);
                    }
                    slot.pending = Math.addExact(slot.pending, crafts);
                }
                // Every key the recipe touched that is now negative joins the queue, its fixed
                // inputs included.
                for (int i = 0; i < touched.size(); i++) {
                    int other = touched.getInt(i);
                    if (balance[other] < 0L && !queued.get(other)) {
                        queue.enqueue(other);
                        queued.set(other);
                    }
                }
                if (!step()) {
                    return null;
                }
            }
            if (balance[key] < 0L) {
                if (!producers.get(key).isEmpty()) {
                    // The producers ran out of room.
                    return null;
                }
                // No producer: the key is genuinely short.
                shortfall[key] = Math.subtractExact(shortfall[key], balance[key]);
                balance[key] = 0L;
            }
        }
        // Surplus crafts are trimmed only after every balance and allocation is settled.
        trim(times);
        return times;
    }

    /**
     * Removes crafts whose produced keys are all in surplus, for recipes without variable slots, in rank order and
     * for at most 64 passes.
     */
    private void trim(long[] times) throws InterruptedException {
        // Recipes are visited in the rank order of their first output, so those nearer the final
        // output are trimmed first.
        List<Recipe> order = new ArrayList<>(recipes);
        order.sort((a, b) -> Integer.compare(rankOf(a.firstOutput()), rankOf(b.firstOutput())));
        boolean changed = true;
        // Passes repeat while anything changed, since removed crafts return inputs that can leave
        // other recipes in surplus.
        for (int pass = 0; changed && pass < 64; pass++) {
            changed = false;
            for (Recipe recipe : order) {
                // Recipes with slots are skipped; lowering their counts would leave allocations
                // covering more crafts than remain.
                if (recipe.slots.length > 0 || times[recipe.index] <= 0L) {
                    continue;
                }
                long removable = times[recipe.index];
                // Removable crafts are limited by every key the recipe makes net: the surplus
                // divided by the net output, rounded down. Example: a net output of 4 on a key
                // with a surplus of 9 allows removing 2 crafts.
                for (int i = 0; i < recipe.keys.length && removable > 0L; i++) {
                    long net = recipe.out[i] - recipe.in[i];
                    if (net > 0L) {
                        removable = Math.min(removable, Math.max(0L, balance[recipe.keys[i]]) / net);
                    }
                }
                if (removable > 0L) {
                    times[recipe.index] -= removable;
                    // Negative crafts undo the recipe: its outputs leave the balance and its
                    // inputs return.
                    recipe.apply(balance, -removable);
                    changed = true;
                }
                if (!step()) {
                    return;
                }
            }
        }
    }

    /**
     * Keys without a rank, such as those indexed after rankFrom ran, sort last.
     */
    private int rankOf(int key) {
        return key < rank.length ? rank[key] : Integer.MAX_VALUE;
    }

    /**
     * Ranks the keys reachable from the root in reverse post-order, so a key comes before the inputs of its
     * producers; unreachable keys rank last.
     */
    private int[] rankFrom(int root) {
        // Keys that are never reached keep Integer.MAX_VALUE.
        int[] result = new int[keys.size()];
        Arrays.fill(result, Integer.MAX_VALUE);
        BitSet visited = new BitSet();
        IntArrayList postOrder = new IntArrayList();
        // An explicit depth-first stack keeps, per frame, the index of the next input to visit, so
        // deep chains do not use the call stack.
        IntArrayList stack = new IntArrayList();
        IntArrayList next = new IntArrayList();
        stack.add(root);
        next.add(0);
        visited.set(root);
        while (!stack.isEmpty()) {
            int top = stack.size() - 1;
            int key = stack.getInt(top);
            // The inputs are recomputed whenever a frame is revisited; the stored index walks
            // through them.
            IntArrayList inputs = inputsOfProducers(key);
            int index = next.getInt(top);
            if (index < inputs.size()) {
                next.set(top, index + 1);
                int input = inputs.getInt(index);
                if (!visited.get(input)) {
                    visited.set(input);
                    stack.add(input);
                    next.add(0);
                }
                continue;
            }
            postOrder.add(key);
            stack.removeInt(top);
            next.removeInt(top);
        }
        // Reverse post-order: the last key to finish, the root, gets 0. Example: A made from B and
        // B made from C finish in the order C, B, A, ranking A 0, B 1 and C 2.
        for (int i = 0; i < postOrder.size(); i++) {
            result[postOrder.getInt(i)] = postOrder.size() - 1 - i;
        }
        return result;
    }

    /**
     * Collects the consumed fixed keys and the fixed slot variants of every producer of the key,
     * repeats included; group members of substituting slots are not included.
     */
    private IntArrayList inputsOfProducers(int key) {
        IntArrayList result = new IntArrayList();
        for (Recipe recipe : producers.get(key)) {
            for (int i = 0; i < recipe.keys.length; i++) {
                // Only consumed keys count as inputs.
                if (recipe.in[i] > 0L) {
                    result.add(recipe.keys[i]);
                }
            }
            for (Slot slot : recipe.slots) {
                for (int variant : slot.fixed) {
                    result.add(variant);
                }
            }
        }
        return result;
    }

    /**
     * Assigns the slot's crafts to variants in surplus first. When none is left, one fresh share is taken from
     * the default variant, shortened by the length of its remainder chain; whatever remains after that also goes
     * to the default variant. Returns false when the step limit is reached.
     */
    private boolean allocate(Slot slot, long crafts, IntArrayList touched) throws InterruptedException {
        // rest counts the crafts still to assign.
        long rest = crafts;
        boolean freshTaken = false;
        for (int round = 0; rest > 0L && round < MAX_ALLOCATION_ROUNDS; round++) {
            boolean progress = false;
            IntArrayList candidates = candidates(slot);
            // Variants with the highest balance are tried first.
            candidates.sort((a, b) -> Long.compare(balance[b], balance[a]));
            for (int i = 0; i < candidates.size() && rest > 0L; i++) {
                int variant = candidates.getInt(i);
                int remaining = remaining(slot, variant);
                long available = balance[variant];
                long taken;
                if (remaining == variant) {
                    // A self-returning variant serves every craft once one slot amount is there.
                    taken = available >= slot.amount ? rest : 0L;
                } else {
                    // Other variants serve as many crafts as whole slot amounts fit in their
                    // positive balance. Example: a balance of 7 and a slot amount of 2 give 3
                    // crafts.
                    taken = Math.min(rest, Math.max(0L, available) / slot.amount);
                }
                if (taken > 0L) {
                    take(slot, variant, taken, touched);
                    rest -= taken;
                    progress = true;
                }
            }
            if (!progress) {
                if (freshTaken) {
                    break;
                }
                // A fresh share is taken at most once per call to allocate.
                int fresh = defaultVariant(slot);
                long uses = chainLength(slot, fresh);
                if (uses <= 1L) {
                    // Nothing recycles; the rest goes to the default variant below.
                    break;
                }
                // One craft per chain length is taken fresh, rounded up, because the remainders
                // each fresh craft returns raise balances that later rounds use. Example: 10
                // crafts and a chain of 3 take 4 fresh crafts.
                long freshCrafts = Math.min(rest, ceilDiv(rest, uses));
                take(slot, fresh, freshCrafts, touched);
                rest -= freshCrafts;
                freshTaken = true;
            }
            if (!step()) {
                return false;
            }
        }
        // Anything left is charged to the default variant, driving its balance negative, so fill
        // queues that key again through touched.
        if (rest > 0L) {
            take(slot, defaultVariant(slot), rest, touched);
        }
        return true;
    }

    /** Number of distinct valid variants along the slot's remainder chain from the variant, capped at MAX_CHAIN. */
    private long chainLength(Slot slot, int variant) {
        // Example: variant X returning Y, Y returning Z and Z returning nothing counts 3; a
        // variant that returns itself counts 1.
        long uses = 1L;
        int current = variant;
        BitSet seen = new BitSet();
        seen.set(current);
        while (uses < MAX_CHAIN) {
            int next = remaining(slot, current);
            if (next < 0 || next == current || seen.get(next) || !valid(slot, next)) {
                break;
            }
            seen.set(next);
            current = next;
            uses++;
        }
        return uses;
    }

    /**
     * Records the crafts for the variant and moves the balance: the variant loses amount × crafts
     * and its remainder gains the same, e.g. amount 1 and 5 crafts give -5 and +5.
     */
    private void take(Slot slot, int variant, long crafts, IntArrayList touched) {
        slot.allocation.addTo(variant, crafts);
        long amount = Math.multiplyExact(slot.amount, crafts);
        int remaining = remaining(slot, variant);
        // A self-returning variant's consumption and return cancel out.
        if (remaining == variant) {
            return;
        }
        balance[variant] = Math.subtractExact(balance[variant], amount);
        touched.add(variant);
        if (remaining >= 0) {
            balance[remaining] = Math.addExact(balance[remaining], amount);
            touched.add(remaining);
        }
    }

    /** The first fixed variant that has a producer and is valid for the slot, else the first fixed variant. */
    private int defaultVariant(Slot slot) {
        // Preferring a variant that has a producer lets fill craft the gap instead of recording it
        // as shortfall.
        for (int variant : slot.fixed) {
            if (!producers.get(variant).isEmpty() && valid(slot, variant)) {
                return variant;
            }
        }
        return slot.fixed[0];
    }

    /**
     * Valid fixed variants come first, in listed order; for substituting slots they are followed
     * by valid members of each fixed variant's primary-key group that are not listed yet.
     */
    private IntArrayList candidates(Slot slot) {
        IntArrayList result = new IntArrayList(slot.fixed.length);
        for (int variant : slot.fixed) {
            if (valid(slot, variant)) {
                result.add(variant);
            }
        }
        if (slot.dynamic) {
            for (Object group : slot.groupKeys) {
                IntArrayList members = groups.get(group);
                if (members == null) {
                    continue;
                }
                for (int i = 0; i < members.size(); i++) {
                    int variant = members.getInt(i);
                    if (!result.contains(variant) && valid(slot, variant)) {
                        result.add(variant);
                    }
                }
            }
        }
        return result;
    }

    private boolean valid(Slot slot, int variant) {
        // Results are cached per slot, so each callback runs at most once per variant and slot.
        if (slot.valid.containsKey(variant)) {
            return slot.valid.get(variant);
        }
        // A fixed variant of a non-substituting slot, and any item key of a substituting slot,
        // pass without asking; everything else asks the input through CraftingRecipeCallbacks with
        // the level.
        boolean valid = (slot.isFixed(variant) && !slot.dynamic)
                || (slot.dynamic && keys.get(variant) instanceof AEItemKey)
                || CraftingRecipeCallbacks.call(level, () -> slot.input.isValid(keys.get(variant), level));
        slot.valid.put(variant, valid);
        return valid;
    }

    private int remaining(Slot slot, int variant) {
        // Cached remainder index, -1 for none. Looking up a new remainder key indexes it, which
        // can grow keys, producers and balance.
        int remaining = slot.remaining.get(variant);
        if (remaining == UNKNOWN) {
            AEKey container = slot.input.getRemainingKey(keys.get(variant));
            remaining = container == null ? -1 : indexOf(container);
            slot.remaining.put(variant, remaining);
        }
        return remaining;
    }

    /**
     * Replays the craft counts against the supply using the slot allocations. Returns the lowest level each key
     * reached during the run, or null when the supply cannot run the plan or meet the demand.
     */
    private long[] replay(long[] times, long[] supply, long[] demand) throws InterruptedException {
        return replay(times, supply, demand, null);
    }

    /** See {@link #replay(long[], long[], long[])}; when {@code borrowed} is given, borrows what blocks progress. */
    private long[] replay(long[] times, long[] supply, long[] demand, long[] borrowed) throws InterruptedException {
        // Steps restart for this replay.
        steps = 0;
        long[] inventory = supply.clone();
        long[] lowest = supply.clone();
        int borrows = 0;
        long[] left = times.clone();
        // Maps patterns back to recipes for the seed reservations, whose callback reads the live
        // left array, so reservations follow the crafts that are still to run.
        Object2ObjectOpenHashMap<IPatternDetails, Recipe> byPattern = new Object2ObjectOpenHashMap<>();
        for (Recipe recipe : recipes) {
            byPattern.put(recipe.pattern, recipe);
        }
        CraftingSeedReservations seeds =
                new CraftingSeedReservations(byPattern.keySet(), pattern -> left[byPattern.get(pattern).index]);
        long[] reserved = new long[inventory.length];
        IntArrayList masked = new IntArrayList();
        // Allocations are copied and counted down as crafts run, so the slots keep the allocation
        // that fill or replayGreedy produced for later replays.
        List<Int2LongLinkedOpenHashMap[]> allocations = new ArrayList<>(recipes.size());
        long remaining = 0L;
        for (Recipe recipe : recipes) {
            remaining = Math.addExact(remaining, left[recipe.index]);
            Int2LongLinkedOpenHashMap[] copies = new Int2LongLinkedOpenHashMap[recipe.slots.length];
            for (int s = 0; s < copies.length; s++) {
                copies[s] = new Int2LongLinkedOpenHashMap(recipe.slots[s].allocation);
            }
            allocations.add(copies);
        }
        Batch batch = new Batch();
        int rounds = 0;
        while (remaining > 0L) {
            if (++rounds > MAX_REPLAY_ROUNDS) {
                return null;
            }
            boolean progress = false;
            for (Recipe recipe : recipes) {
                Int2LongLinkedOpenHashMap[] allocation = allocations.get(recipe.index);
                while (left[recipe.index] > 0L) {
                    // Before a batch is sized, stock the seed reservations hold for this pattern
                    // is masked off the inventory for its fixed keys and allocated variants, and
                    // put back right after, whether or not crafts ran.
                    for (int key : recipe.keys) {
                        maskSeed(recipe, key, seeds, inventory, reserved, masked);
                    }
                    for (Int2LongLinkedOpenHashMap slotAllocation : allocation) {
                        for (int key : slotAllocation.keySet()) {
                            maskSeed(recipe, key, seeds, inventory, reserved, masked);
                        }
                    }
                    long crafts = recipe.slots.length == 0
                            ? recipe.runnable(inventory, left[recipe.index])
                            : prepareBatch(recipe, allocation, inventory, left[recipe.index], batch);
                    for (int key : masked) {
                        inventory[key] += reserved[key];
                        reserved[key] = 0L;
                    }
                    masked.clear();
                    if (crafts <= 0L) {
                        break;
                    }
                    if (recipe.slots.length == 0) {
                        recipe.run(inventory, lowest, crafts);
                    } else {
                        batch.run(inventory, lowest, crafts);
                        for (int s = 0; s < recipe.slots.length; s++) {
                            // Each batch counts its crafts off the chosen variants' allocations.
                            allocation[s].addTo(batch.variants[s], -crafts);
                        }
                    }
                    left[recipe.index] -= crafts;
                    remaining -= crafts;
                    progress = true;
                    if (!step()) {
                        return null;
                    }
                }
            }
            if (progress) {
                continue;
            }
            // No recipe can run: borrow what the first unfinished one lacks, if borrowing is allowed.
            if (borrowed == null || ++borrows > MAX_BORROWS || !borrowFor(allocations, left, inventory, borrowed)) {
                return null;
            }
        }
        // Even after every craft ran, the result is null unless each demanded key is met.
        for (int key = 0; key < demand.length; key++) {
            if (inventory[key] < demand[key]) {
                return null;
            }
        }
        return lowest;
    }

    /** Hides the stock the seed reservations keep for the recipe while its crafts are prepared. */
    private void maskSeed(Recipe recipe, int key, CraftingSeedReservations seeds, long[] inventory, long[] reserved, IntArrayList masked) {
        // A key already masked for this batch is not masked twice.
        if (reserved[key] != 0L) {
            return;
        }
        long amount = seeds.reserved(recipe.pattern, keys.get(key));
        if (amount > 0L) {
            reserved[key] = amount;
            inventory[key] -= amount;
            masked.add(key);
        }
    }

    /** Borrows what the first unfinished recipe lacks for one craft; true if anything was borrowed. */
    private boolean borrowFor(List<Int2LongLinkedOpenHashMap[]> allocations, long[] left, long[] inventory, long[] borrowed) {
        // Only the first unfinished recipe that lacks something borrows.
        for (Recipe recipe : recipes) {
            if (left[recipe.index] <= 0L) {
                continue;
            }
            boolean any = false;
            for (int i = 0; i < recipe.keys.length; i++) {
                long lacking = recipe.in[i] - inventory[recipe.keys[i]];
                if (lacking > 0L) {
                    borrow(recipe.keys[i], lacking, inventory, borrowed);
                    any = true;
                }
            }
            Int2LongLinkedOpenHashMap[] allocation = allocations.get(recipe.index);
            for (int s = 0; s < recipe.slots.length; s++) {
                Slot slot = recipe.slots[s];
                // Per slot, only the first variant with crafts still allocated is topped up to one
                // slot amount.
                for (Int2LongMap.Entry entry : allocation[s].int2LongEntrySet()) {
                    if (entry.getLongValue() <= 0L) {
                        continue;
                    }
                    long lacking = slot.amount - inventory[entry.getIntKey()];
                    if (lacking > 0L) {
                        borrow(entry.getIntKey(), lacking, inventory, borrowed);
                        any = true;
                    }
                    break;
                }
            }
            if (any) {
                return true;
            }
        }
        return false;
    }

    /**
     * Borrowing raises the inventory and records the amount, both with exact addition.
     */
    private static void borrow(int key, long amount, long[] inventory, long[] borrowed) {
        inventory[key] = Math.addExact(inventory[key], amount);
        borrowed[key] = Math.addExact(borrowed[key], amount);
    }

    /**
     * Picks for each slot the first allocated variant that is in stock; the crafts are capped by that variant's
     * remaining allocation.
     */
    private long prepareBatch(Recipe recipe, Int2LongLinkedOpenHashMap[] allocation, long[] inventory, long wanted,
            Batch batch) {
        // Linked maps iterate in insertion order, so variants are used in the order they were
        // allocated.
        batch.reset(recipe);
        long crafts = wanted;
        for (int s = 0; s < recipe.slots.length; s++) {
            Slot slot = recipe.slots[s];
            int chosen = -1;
            for (Int2LongMap.Entry entry : allocation[s].int2LongEntrySet()) {
                if (entry.getLongValue() > 0L && inventory[entry.getIntKey()] >= slot.amount) {
                    chosen = entry.getIntKey();
                    // Example: an allocation of A: 3 and B: 5 with A in stock caps this batch at 3
                    // crafts; B is used once A's count reaches zero.
                    crafts = Math.min(crafts, entry.getLongValue());
                    break;
                }
            }
            if (chosen < 0) {
                return 0L;
            }
            batch.variants[s] = chosen;
            batch.add(chosen, slot.amount, 0L);
            // As in prepareGreedyBatch, the chosen variant's remainder comes back as a batch
            // output.
            int remaining = remaining(slot, chosen);
            if (remaining >= 0) {
                batch.add(remaining, 0L, slot.amount);
            }
        }
        return batch.runnable(inventory, crafts);
    }

    /** Counts a step and pauses periodically; false once the step limit is passed. */
    private boolean step() throws InterruptedException {
        // Example: steps 1024, 2048 and so on trigger a pause, which can throw
        // InterruptedException.
        if (++steps % PAUSE_INTERVAL == 0) {
            calculation.handlePausing();
        }
        // Counting continues past the limit; callers stop at the first false.
        return steps <= MAX_STEPS;
    }

    /**
     * Turns craft counts and per-key taken amounts into a plan: recipes with positive counts
     * become pattern times, and each taken amount is filled from stock as used items, then from
     * the plan's emitted items, with the rest missing. Keys outside the index keep the plan's used
     * and missing amounts. Example: taken 10, stock 6 and emitted 3 give used 6, emitted 3 and
     * missing 1.
     */
    private CraftingPlan rebuild(CraftingPlan plan, long[] times, long[] taken) {
        Object2LongLinkedOpenHashMap<IPatternDetails> patternTimes = new Object2LongLinkedOpenHashMap<>();
        for (Recipe recipe : recipes) {
            if (times[recipe.index] > 0L) {
                patternTimes.put(recipe.pattern, times[recipe.index]);
            }
        }
        long[] left = taken.clone();
        KeyCounter used = new KeyCounter();
        for (int key = 0; key < left.length; key++) {
            // stock can be shorter than taken when keys were indexed after it was sized.
            long amount = Math.min(left[key], key < stock.length ? stock[key] : 0L);
            if (amount > 0L) {
                KeyAmounts.addTo(used, keys.get(key), amount);
                left[key] -= amount;
            }
        }
        KeyCounterOps.forEach(plan.usedItems(), (entryKey, entryAmount) -> {
            if (keyIndex.getInt(entryKey) < 0) {
                KeyAmounts.addTo(used, entryKey, entryAmount);
            }
        });
        KeyCounter emitted = take(plan.emittedItems(), left);
        KeyCounter missing = new KeyCounter();
        KeyCounterOps.forEach(plan.missingItems(), (entryKey, entryAmount) -> {
            if (keyIndex.getInt(entryKey) < 0) {
                KeyAmounts.addTo(missing, entryKey, entryAmount);
            }
        });
        for (int key = 0; key < left.length; key++) {
            if (left[key] > 0L) {
                KeyAmounts.addTo(missing, keys.get(key), left[key]);
            }
        }
        return plan.withContents(used, emitted, missing, patternTimes, calculation);
    }

    /**
     * Takes at most {@code left} per indexed key from the source, removing the taken part from that budget;
     * keys outside the index are taken whole.
     */
    private KeyCounter take(KeyCounter source, long[] left) {
        // Example: a source amount of 5 with a budget of 3 yields 3 and leaves a budget of 0.
        KeyCounter result = new KeyCounter();
        KeyCounterOps.forEach(source, (entryKey, entryAmount) -> {
            int key = keyIndex.getInt(entryKey);
            if (key < 0 || key >= left.length) {
                KeyAmounts.addTo(result, entryKey, entryAmount);
                return;
            }
            long amount = Math.min(entryAmount, left[key]);
            if (amount > 0L) {
                KeyAmounts.addTo(result, entryKey, amount);
                left[key] -= amount;
            }
        });
        return result;
    }

    /**
     * Rounds up for positive operands. Example: 7 and 4 give 2; 8 and 4 give 2.
     */
    private static long ceilDiv(long dividend, long divisor) {
        long quotient = dividend / divisor;
        return dividend % divisor == 0L ? quotient : quotient + 1L;
    }

    /**
     * An input with several variants, or any input of a substituting recipe; its crafts are spread
     * over variants through allocation.
     */
    private static final class Slot {
        private final IPatternDetails.IInput input;
        /**
         * Amount per craft: the shared variant amount times the input multiplier.
         */
        private final long amount;
        /**
         * Indices of the listed variants in listed order; fixed[0] is the last fallback.
         */
        private final int[] fixed;
        /**
         * Set when the recipe substitutes; members of each variant's primary-key group then become
         * candidates too.
         */
        private final boolean dynamic;
        private final Object[] groupKeys;
        /**
         * Caches per variant the index of its remainder key: -1 for none, UNKNOWN until it is
         * looked up.
         */
        private final Int2IntOpenHashMap remaining = new Int2IntOpenHashMap();
        private final Int2BooleanOpenHashMap valid = new Int2BooleanOpenHashMap();
        /** How many crafts are fed with which variant. */
        private final Int2LongLinkedOpenHashMap allocation = new Int2LongLinkedOpenHashMap();
        /** Crafts whose allocation is still open during one wave. */
        private long pending;

        private Slot(IPatternDetails.IInput input, long amount, int[] fixed, boolean dynamic, Object[] groupKeys) {
            this.input = input;
            this.amount = amount;
            this.fixed = fixed;
            this.dynamic = dynamic;
            this.groupKeys = groupKeys;
            remaining.defaultReturnValue(UNKNOWN);
        }

        boolean isFixed(int variant) {
            for (int key : fixed) {
                if (key == variant) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Scratch input and output list for one batch: a recipe's fixed keys plus the chosen slot
     * variants and their remainders, reused across batches.
     */
    private static final class Batch {
        private int[] keys = new int[8];
        private long[] in = new long[8];
        private long[] out = new long[8];
        private int size;
        /**
         * Chosen variant per slot; it can be longer than the current recipe's slot count.
         */
        private int[] variants = new int[0];

        void reset(Recipe recipe) {
            size = 0;
            if (variants.length < recipe.slots.length) {
                variants = new int[recipe.slots.length];
            }
            for (int i = 0; i < recipe.keys.length; i++) {
                add(recipe.keys[i], recipe.in[i], recipe.out[i]);
            }
        }

        /**
         * Merges into an existing entry for the key, so a variant that is also a fixed input is
         * charged once with the combined amount.
         */
        void add(int key, long in, long out) {
            for (int i = 0; i < size; i++) {
                if (keys[i] == key) {
                    this.in[i] = Math.addExact(this.in[i], in);
                    this.out[i] = Math.addExact(this.out[i], out);
                    return;
                }
            }
            // The parallel arrays double together when full.
            if (size == keys.length) {
                keys = Arrays.copyOf(keys, size * 2);
                this.in = Arrays.copyOf(this.in, size * 2);
                this.out = Arrays.copyOf(this.out, size * 2);
            }
            keys[size] = key;
            this.in[size] = in;
            this.out[size] = out;
            size++;
        }

        long inputOf(int key) {
            for (int i = 0; i < size; i++) {
                if (keys[i] == key) {
                    return in[i];
                }
            }
            return 0L;
        }

        long runnable(long[] inventory, long wanted) {
            return Recipe.runnable(keys, in, out, size, inventory, wanted);
        }

        void run(long[] inventory, long[] lowest, long crafts) {
            Recipe.run(keys, in, out, size, inventory, lowest, crafts);
        }
    }

    /**
     * Integer model of one pattern: keys with per-craft input and output amounts, variable slots
     * kept apart, and the plan's count as limit.
     */
    private record Recipe(
            IPatternDetails pattern,
            int index,
            long limit,
            int[] keys,
            long[] in,
            long[] out,
            Slot[] slots) {

        @Nullable
        static Recipe of(IPatternDetails pattern, long limit, CraftingPlanCompactor compactor) {
            // Substitution is decided by the unwrapped assembler pattern.
            boolean substitutes = PseudoPatternDetails.unwrap(pattern) instanceof IMolecularAssemblerSupportedPattern assembler
                    && (!(assembler instanceof AECraftingPattern nativePattern) || nativePattern.canSubstitute());
            AEKey2LongMap inputs = new AEKey2LongMap.CheckedOpenHashMap();
            AEKey2LongMap outputs = new AEKey2LongMap.CheckedOpenHashMap();
            List<Slot> slots = new ArrayList<>();
            for (IPatternDetails.IInput input : pattern.getInputs()) {
                GenericStack[] possible = input.getPossibleInputs();
                // An input without variants or with a non-positive multiplier cannot be modelled,
                // and neither can one whose variants differ in amount.
                if (possible.length == 0 || input.getMultiplier() <= 0L) {
                    return null;
                }
                long amount = Math.multiplyExact(possible[0].amount(), input.getMultiplier());
                for (GenericStack variant : possible) {
                    if (variant.amount() != possible[0].amount()) {
                        return null;
                    }
                }
                if (amount <= 0L) {
                    return null;
                }
                // A single-variant input of a non-substituting pattern becomes a fixed key; every
                // other input becomes a slot.
                if (possible.length == 1 && !substitutes) {
                    AEKey key = possible[0].what();
                    inputs.addTo(key, amount);
                    // Assembler patterns get their remainders from the assembler simulation below.
                    AEKey container = pattern instanceof IMolecularAssemblerSupportedPattern
                            ? null : input.getRemainingKey(key);
                    if (container != null) {
                        outputs.addTo(container, amount);
                    }
                } else {
                    // Every variant is indexed now, so slots refer to keys by index.
                    int[] fixed = new int[possible.length];
                    Object[] groupKeys = new Object[possible.length];
                    for (int v = 0; v < possible.length; v++) {
                        fixed[v] = compactor.indexOf(possible[v].what());
                        groupKeys[v] = possible[v].what().getPrimaryKey();
                    }
                    slots.add(new Slot(input, amount, fixed, substitutes, groupKeys));
                }
            }
            for (GenericStack output : pattern.getOutputs()) {
                if (output.amount() <= 0L) {
                    return null;
                }
                outputs.addTo(output.what(), output.amount());
            }
            // The default remainders of an assembler pattern count as outputs.
            if (pattern instanceof IMolecularAssemblerSupportedPattern assemblerPattern) {
                KeyCounter returned = compactor.calculation.assemblerSimulation(assemblerPattern).defaultRemainders();
                if (returned != null) {
                    returned.forEach(entry -> outputs.addTo(entry.getKey(), entry.getLongValue()));
                }
            }
            // Keys are ordered inputs first, then keys that appear only as outputs; a key both
            // consumed and produced keeps a single entry holding both amounts.
            List<AEKey> order = new ArrayList<>(inputs.keySet());
            for (AEKey key : outputs.keySet()) {
                if (!inputs.containsKey(key)) {
                    order.add(key);
                }
            }
            int[] keys = new int[order.size()];
            long[] in = new long[order.size()];
            long[] out = new long[order.size()];
            for (int i = 0; i < keys.length; i++) {
                AEKey key = order.get(i);
                keys[i] = compactor.indexOf(key);
                in[i] = inputs.getLong(key);
                out[i] = outputs.getLong(key);
            }
            Recipe recipe = new Recipe(pattern, compactor.recipes.size(), limit, keys, in, out, slots.toArray(new Slot[0]));
            // The recipe becomes a producer of every key it makes more of than it uses.
            for (int i = 0; i < keys.length; i++) {
                if (out[i] > in[i]) {
                    compactor.producers.get(keys[i]).add(recipe);
                }
            }
            return recipe;
        }

        /** The first key the recipe makes more of than it consumes, else its first key. */
        int firstOutput() {
            // trim orders recipes by this key's rank; a recipe without keys reports key 0.
            for (int i = 0; i < keys.length; i++) {
                if (out[i] > in[i]) {
                    return keys[i];
                }
            }
            return keys.length == 0 ? 0 : keys[0];
        }

        /**
         * Compares only the first listed output of the pattern.
         */
        boolean makesFirst(AEKey key) {
            List<GenericStack> outputs = pattern.getOutputs();
            return !outputs.isEmpty() && outputs.getFirst().what().equals(key);
        }

        /**
         * Net output per craft for the key; 0 when the recipe does not touch it.
         */
        long net(int key) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == key) {
                    return out[i] - in[i];
                }
            }
            return 0L;
        }

        /**
         * Negative crafts reverse the recipe, which trim relies on.
         */
        void apply(long[] balance, long crafts) {
            for (int i = 0; i < keys.length; i++) {
                long delta = Math.multiplyExact(out[i] - in[i], crafts);
                balance[keys[i]] = Math.addExact(balance[keys[i]], delta);
            }
        }

        long runnable(long[] inventory, long wanted) {
            return runnable(keys, in, out, keys.length, inventory, wanted);
        }

        void run(long[] inventory, long[] lowest, long crafts) {
            run(keys, in, out, keys.length, inventory, lowest, crafts);
        }

        /**
         * How many crafts, up to {@code wanted}, the inventory can run in a row when each craft's outputs are
         * available to the next one.
         */
        static long runnable(int[] keys, long[] in, long[] out, int size, long[] inventory, long wanted) {
            // Example: 10 in stock with 3 in and 1 out per craft loses 2 per craft, allowing (10 −
            // 3) / 2 + 1 = 4 crafts, after which 2 remain.
            long crafts = wanted;
            for (int i = 0; i < size && crafts > 0L; i++) {
                // Keys that are only produced never limit the count.
                if (in[i] == 0L) {
                    continue;
                }
                long available = inventory[keys[i]];
                if (available < in[i]) {
                    return 0L;
                }
                long loss = in[i] - out[i];
                if (loss > 0L) {
                    crafts = Math.min(crafts, (available - in[i]) / loss + 1L);
                }
            }
            return crafts;
        }

        /**
         * lowest records the low point inside the last craft, after its input is taken and before
         * its output returns. Example: 10 in stock, 3 in, 1 out and 4 crafts give 10 − 3 − 2 × 3 =
         * 1.
         */
        static void run(int[] keys, long[] in, long[] out, int size, long[] inventory, long[] lowest, long crafts) {
            for (int i = 0; i < size; i++) {
                int key = keys[i];
                if (in[i] > 0L) {
                    long loss = Math.max(0L, in[i] - out[i]);
                    long low = inventory[key] - in[i] - Math.multiplyExact(loss, crafts - 1L);
                    lowest[key] = Math.min(lowest[key], low);
                }
                // The inventory moves by the net amount times the crafts.
                inventory[key] = Math.addExact(inventory[key], Math.multiplyExact(out[i] - in[i], crafts));
            }
        }
    }
}
