/*
 * Picks which keys to feed each slot of a Molecular Assembler pattern and checks each pick by
 * simulating the craft. Selection first probes the inventory with simulated extraction and builds
 * a list of acceptable options per slot. A depth-first Search then enumerates slot fillings, and
 * each filling is evaluated by laying out the 3×3 grid, assembling it, running the craft events
 * and collecting the remainders. The winner has the smallest stock shortfall and, after that, the
 * most reusable remainders. Three bounded caches and one reused scratch Grid are instance state
 * shared by every entry point, and each entry point runs its work through
 * CraftingRecipeCallbacks.call with the level.
 */
package com.pelvetia.crafting;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.pattern.AECraftingPattern;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses inputs for and simulates a Molecular Assembler craft.
 */
public final class CraftingAssemblerSimulation {
    /**
     * Maximum entries kept in each cache; the oldest insertions are evicted first.
     */
    private static final int CACHE_SIZE = 256;
    /**
     * Upper bound on complete slot fillings one Search evaluates (65,536). Once it is reached the
     * search stops, and the result is then not copied into the exact-stock selection cache.
     */
    private static final int MAX_GRID_CHOICES = 256 * 256;

    private final IMolecularAssemblerSupportedPattern pattern;
    private final Level level;
    private final CraftingEventSimulation events;
    /**
     * Evaluations keyed by per-slot stacks. A null value is stored too, so a failed combination is
     * not simulated again; evaluate tests containsKey rather than a null get for this reason.
     */
    private final Map<List<List<GenericStack>>, Evaluation> results = boundedCache();
    /**
     * Cached answers of accepts, keyed by slot and key.
     */
    private final Map<Validity, Boolean> valid = boundedCache();
    /**
     * Whole search outcomes keyed by per-slot options, probed stock and the allowMissing flag; a
     * null value means no usable filling.
     */
    private final Map<Selection, Result> selections = boundedCache();
    /**
     * Created lazily by evaluate and reused by every uncached evaluation afterwards.
     */
    private @Nullable Grid scratch;
    /**
     * Set once the default remainders have been computed, so a null defaultEvaluation is
     * remembered as well.
     */
    private boolean defaultEvaluated;
    private @Nullable Evaluation defaultEvaluation;

    CraftingAssemblerSimulation(IMolecularAssemblerSupportedPattern pattern, Level level) {
        this(pattern, level, new CraftingEventSimulation());
    }

    CraftingAssemblerSimulation(IMolecularAssemblerSupportedPattern pattern, Level level, CraftingEventSimulation events) {
        this.events = events;
        this.pattern = pattern;
        this.level = level;
    }

    /**
     * Extracts a pattern's complete inputs scaled by the multiplier, returning everything already
     * extracted to the source when any extraction falls short.
     */
    public static KeyCounter @Nullable [] extractInputs(
            IMolecularAssemblerSupportedPattern assembler,
            ICraftingInventory source,
            Level level,
            KeyCounter outputs,
            KeyCounter containers,
            int multiplier) {
        // A zero or negative multiplier extracts nothing.
        if (multiplier <= 0) {
            return null;
        }
        var simulation = new CraftingAssemblerSimulation(assembler, level);
        // Presents the source as if it held only a multiplier-sized share of each key, so any
        // selection that fits this view can be extracted multiplier times. For example, 10 held
        // with multiplier 3 appears as 10 / 3 = 3. Only simulated extraction and fuzzy lookup are
        // supported, which are the only calls select makes.
        var scaled = new ICraftingInventory() {
            @Override
            public void insert(AEKey key, long amount, Actionable mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long extract(AEKey key, long amount, Actionable mode) {
                if (mode != Actionable.SIMULATE) {
                    throw new UnsupportedOperationException();
                }
                return Math.min(amount, source.extract(key, Long.MAX_VALUE, Actionable.SIMULATE) / multiplier);
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey key) {
                return source.findFuzzyTemplates(key);
            }
        };
        // allowMissing is false here, so every chosen stack fits the scaled view.
        var choice = simulation.select(scaled, false);
        if (choice == null) {
            return null;
        }
        // One counter per pattern slot, filled in slot order; slots not yet reached are still
        // null, which the rollback loop checks for.
        var table = new KeyCounter[assembler.getInputs().length];
        for (int i = 0; i < table.length; i++) {
            table[i] = new KeyCounter();
            for (var stack : choice.inputs().get(i)) {
                var amount = KeyAmounts.multiply(stack.what(), stack.amount(), multiplier);
                var extracted = source.extract(stack.what(), amount, Actionable.MODULATE);
                // Recorded before the shortfall check so that a partial extraction is also put
                // back.
                table[i].add(stack.what(), extracted);
                if (extracted != amount) {
                    // Rollback: everything extracted so far, across all slots filled up to now, is
                    // inserted back into the source before returning null.
                    for (var bag : table) {
                        if (bag != null) {
                            for (var entry : bag) {
                                source.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
                            }
                        }
                    }
                    return null;
                }
            }
        }
        // Containers left in the grid and the pattern outputs are added to the caller's counters,
        // each scaled by the multiplier. This happens only after every extraction has succeeded.
        KeyCounterOps.forEach(
                choice.returned(),
                (key, amount) -> KeyAmounts.addTo(containers, key, KeyAmounts.multiply(key, amount, multiplier)));
        for (var output : assembler.getOutputs()) {
            KeyAmounts.addTo(
                    outputs,
                    output.what(),
                    KeyAmounts.multiply(output.what(), output.amount(), multiplier));
        }
        return table;
    }

    private static <K, V> Map<K, V> boundedCache() {
        // Linked map whose put moves the key to the end. Once the size passes CACHE_SIZE, the head
        // entry is dropped. Plain reads do not reorder entries.
        return new Object2ObjectLinkedOpenHashMap<>(0) {
            @Override
            public V put(K key, V value) {
                var previous = putAndMoveToLast(key, value);
                if (size() > CACHE_SIZE) {
                    removeFirst();
                }
                return previous;
            }
        };
    }

    /**
     * Selects the inputs for every recipe slot from the inventory, optionally allowing missing stock.
     */
    @Nullable Result select(ICraftingInventory inventory, boolean allowMissing) {
        // Returns null when some slot has no usable option or when no filling passes simulation.
        return CraftingRecipeCallbacks.call(level, () -> selectOnMainThread(inventory, allowMissing));
    }

    private @Nullable Result selectOnMainThread(ICraftingInventory inventory, boolean allowMissing) {
        var inputs = pattern.getInputs();
        // capacity is the most one craft could draw: for each slot, the largest alternative amount
        // times the slot multiplier, summed with saturation. For example, slots with amounts
        // {1,2}×3 and {1}×1 give 6 + 1 = 7. It is the amount asked of simulated extraction, so
        // stock beyond it is not seen.
        long capacity = 0;
        for (var input : inputs) {
            long largest = 0;
            for (var possible : input.getPossibleInputs()) {
                largest = Math.max(largest, possible.amount());
            }
            capacity = LongMath.saturatedAdd(
                    capacity,
                    LongMath.saturatedMultiply(largest, input.getMultiplier()));
        }

        // Simulated stock per key, probed once per key and shared by all slots. It also forms part
        // of the selection cache key.
        Object2LongOpenHashMap<AEKey> available = new Object2LongOpenHashMap<>();
        var choices = new ObjectArrayList<List<GenericStack>>(inputs.length);
        for (var input : inputs) {
            var options = new ObjectArrayList<GenericStack>();
            var seen = new ObjectOpenHashSet<GenericStack>();
            for (var possible : input.getPossibleInputs()) {
                // Each alternative expands to the inventory keys that fuzzily match it. The
                // resulting option keeps the alternative's amount but uses the concrete key.
                for (var key : inventory.findFuzzyTemplates(possible.what())) {
                    if (!available.containsKey(key)) {
                        available.put(key, inventory.extract(key, capacity, Actionable.SIMULATE));
                    }
                    // A key holding less than one unit of this alternative never becomes an option
                    // here, even with allowMissing.
                    if (available.getLong(key) < possible.amount()) {
                        continue;
                    }

                    var option = new GenericStack(key, possible.amount());
                    // seen drops an equal (key, amount) pair that is reached again through another
                    // alternative.
                    if (seen.add(option) && accepts(input, key)) {
                        options.add(option);
                    }
                }
            }
            // Prefer less damaged items; the stable sort keeps discovery order otherwise.
            options.sort(Comparator.comparingInt(o -> o.what() instanceof AEItemKey item
                    && item.toStack().isDamageableItem() ? item.toStack().getDamageValue() : 0));
            // With allowMissing, the slot's first alternative is appended as a last-resort option
            // even without stock. Its stock is probed so the search can measure the shortfall.
            if (allowMissing && input.getPossibleInputs().length > 0) {
                var first = input.getPossibleInputs()[0];
                if (!available.containsKey(first.what())) {
                    available.put(first.what(), inventory.extract(first.what(), capacity, Actionable.SIMULATE));
                }
                if (!options.contains(first)) {
                    options.add(first);
                }
            }
            // A slot with no option makes the whole pattern unfillable for this inventory.
            if (options.isEmpty()) {
                return null;
            }
            choices.add(options);
        }

        // Records compare by content, so equal option lists and equal probed stock hit the cache
        // even when they come from a different inventory object.
        var selection = new Selection(choices, available, allowMissing);
        if (selections.containsKey(selection)) {
            return selections.get(selection);
        }

        var order = new Integer[inputs.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Slots with the fewest options are searched first. The per-slot lists later handed to
        // evaluate stay indexed by slot, not by this order.
        Arrays.sort(order, Comparator.comparingInt(index -> choices.get(index).size()));
        var search = new Search(available, inputs, choices, order, allowMissing);
        search.visit(0, 0);

        var result = search.best == null ? null : result(search.bestInputs, search.best);
        if (search.best != null) {
            // The search already cached this evaluation; putting it again moves it to the newest
            // position, so it is the last of the results to be evicted.
            results.put(search.bestInputs, search.best);
        }
        selections.put(selection, result);
        // If a complete-stock selection existed, it is also the best exact selection. It may tie
        // with missing-stock candidates, but no path that merely adds missing stock can beat it.
        if (allowMissing && search.bestMissing == 0 && search.completeChoices < MAX_GRID_CHOICES) {
            selections.put(new Selection(choices, available, false), result);
        }
        return result;
    }

    private boolean accepts(IPatternDetails.IInput input, AEKey key) {
        var probe = new Validity(input, key);
        Boolean cached = valid.get(probe);
        if (cached != null) {
            return cached;
        }

        boolean accepted;
        // AE's own crafting patterns are decided without a level query: the key must match the
        // slot's first alternative, or the pattern must allow substitution and the key must be an
        // item. Other patterns defer to IInput.isValid. Both outcomes are cached.
        if (pattern instanceof AECraftingPattern nativePattern) {
            accepted = key.matches(input.getPossibleInputs()[0]) ||
                    nativePattern.canSubstitute() && key instanceof AEItemKey;
        } else {
            accepted = input.isValid(key, level);
        }

        valid.put(probe, accepted);
        return accepted;
    }

    /**
     * Whether the returned key is accepted by any slot that lists the seed as a possible input.
     */
    boolean acceptsReplacement(AEKey seed, AEKey returned) {
        // True when some slot lists exactly the seed key among its alternatives and also accepts
        // the returned key.
        return CraftingRecipeCallbacks.call(level, () -> acceptsReplacementOnMainThread(seed, returned));
    }

    private boolean acceptsReplacementOnMainThread(AEKey seed, AEKey returned) {
        for (var input : pattern.getInputs()) {
            if (Arrays.stream(input.getPossibleInputs())
                    .anyMatch(possible -> possible.what().equals(seed)) && accepts(input, returned)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Amount of key left in the grid by the default craft, or 0 when that craft does not evaluate.
     */
    long defaultRemainderAmount(AEKey key) {
        var remainders = defaultRemainders();
        return remainders == null ? 0 : remainders.get(key);
    }

    @Nullable KeyCounter defaultRemainders() {
        return CraftingRecipeCallbacks.call(level, this::evaluateDefaultRemainders);
    }

    private @Nullable KeyCounter evaluateDefaultRemainders() {
        var result = defaultEvaluation;
        if (!defaultEvaluated) {
            // Default craft: each slot takes its first alternative scaled by the slot multiplier,
            // so an amount of 2 with multiplier 3 becomes a single stack of 6. Slots without
            // alternatives stay empty. The outcome, including a null one, is computed once per
            // instance.
            var inputs = pattern.getInputs();
            var selected = new ObjectArrayList<List<GenericStack>>(inputs.length);
            for (var input : inputs) {
                var possible = input.getPossibleInputs();
                var bag = new ObjectArrayList<GenericStack>(possible.length == 0 ? 0 : 1);
                if (possible.length > 0) {
                    bag.add(new GenericStack(
                            possible[0].what(),
                            KeyAmounts.multiply(
                                    possible[0].what(),
                                    possible[0].amount(),
                                    input.getMultiplier())));
                }
                selected.add(bag);
            }
            defaultEvaluation = result = evaluate(selected);
            defaultEvaluated = true;
        }
        return result == null ? null : result.returned();
    }

    /**
     * True only when no slot offers more than one alternative and the default craft evaluates with
     * no remainders at all.
     */
    boolean hasFixedResultWithoutRemainders() {
        for (var input : pattern.getInputs()) {
            if (input.getPossibleInputs().length > 1) {
                return false;
            }
        }
        var returned = defaultRemainders();
        return returned != null && returned.isEmpty();
    }

    private @Nullable Evaluation evaluate(List<List<GenericStack>> inputs) {
        if (results.containsKey(inputs)) {
            return results.get(inputs);
        }
        // The scratch grid is sized on first use from this list. Every caller passes exactly one
        // list per pattern slot, so the size fits later calls too.
        if (scratch == null) {
            scratch = new Grid(inputs.size());
        }

        var evaluated = evaluateUncached(inputs, scratch);
        results.put(inputs, evaluated);
        return evaluated;
    }

    private @Nullable Evaluation evaluateUncached(List<List<GenericStack>> inputs, Grid scratch) {
        // fill clears the nine grid slots and rebuilds the per-slot counters; the pattern then
        // places those counters on the grid.
        scratch.fill(inputs);
        var grid = scratch.inventory;
        pattern.fillCraftingGrid(scratch.table, grid::set);

        // Assemble from the positioned crafting input of the 3×3 grid.
        var craftingInput = CraftingInput.ofPositioned(3, 3, grid).input();
        var output = pattern.assemble(craftingInput, level).copy();
        try {
            events.process(output, grid, level);
        } catch (RuntimeException rejected) {
            // A rejected simulated craft makes this input combination unusable.
            return null;
        }

        // Only a combination that yields exactly the pattern's primary output, key and amount
        // alike, is kept. A substitution that changes the result is rejected.
        if (!pattern.getPrimaryOutput().equals(GenericStack.fromItemStack(output))) {
            return null;
        }

        var returns = new KeyCounter();
        // Remaining items are summed per key; stacks that fromItemStack cannot convert are
        // skipped.
        for (var remaining : pattern.getRemainingItems(craftingInput)) {
            var converted = GenericStack.fromItemStack(remaining);
            if (converted != null) {
                KeyAmounts.addTo(returns, converted.what(), converted.amount());
            }
        }

        // reusable counts returned units whose key at least one slot accepts. The break counts
        // each key once, so a returned amount of 2 adds 2 no matter how many slots accept it.
        // Search uses this to rank candidates with equal shortfall.
        long reusable = 0;
        for (var returned : returns) {
            for (var input : pattern.getInputs()) {
                if (accepts(input, returned.getKey())) {
                    reusable = LongMath.saturatedAdd(reusable, returned.getLongValue());
                    break;
                }
            }
        }
        return new Evaluation(returns, reusable);
    }

    private Result result(List<List<GenericStack>> inputs, Evaluation evaluated) {
        var consumed = new KeyCounter();
        // consumed sums every slot's stacks. output is the remainders plus the declared outputs,
        // so a key both consumed and returned shows up in both counters.
        for (var bag : inputs) {
            for (var stack : bag) {
                KeyAmounts.addTo(consumed, stack.what(), stack.amount());
            }
        }
        var output = new KeyCounter();
        KeyCounterOps.addAll(output, evaluated.returned);
        for (var stack : pattern.getOutputs()) {
            KeyAmounts.addTo(output, stack.what(), stack.amount());
        }
        return new Result(inputs, consumed, evaluated.returned, output);
    }

    /**
     * Total amount of key needed to run the given number of crafts with this result.
     */
    long required(Result result, AEKey key, long crafts) {
        return CraftingRecipeCallbacks.call(level, () -> requiredOnMainThread(result, key, crafts));
    }

    private long requiredOnMainThread(Result result, AEKey key, long crafts) {
        long in = result.consumed.get(key);
        // A slot that simultaneously consumes and returns may place the returned key between pulses,
        // invalidating any fixed batch. A returned equal Primary Key at the same slot is structural
        // container reuse, not an output that can progressively feed a later pulse.
        for (var input : pattern.getInputs()) {
            // Only slots with an alternative sharing the key's primary key can be refilled by a
            // remainder.
            if (Arrays.stream(input.getPossibleInputs())
                    .noneMatch(possible -> possible.what().getPrimaryKey() == key.getPrimaryKey())) {
                continue;
            }
            for (var returned : result.returned) {
                if (!returned.getKey().equals(key) && (accepts(input, returned.getKey())
                        || returned.getKey().getPrimaryKey() == key.getPrimaryKey())) {
                    // Such a slot may be refilled between crafts, so the amount for a single craft
                    // is reported instead of a batch total.
                    return in;
                }
            }
        }

        // Otherwise the first craft needs the full amount and each later craft only the net loss:
        // in + max(0, in − out) × (crafts − 1). For example, in 2, out 1 and 4 crafts give 2 + 1×3
        // = 5.
        long out = result.output.get(key);
        long needed = Math.max(0, in - out);
        return KeyAmounts.add(key, in, KeyAmounts.multiply(key, needed, crafts - 1));
    }

    record Result(List<List<GenericStack>> inputs, KeyCounter consumed, KeyCounter returned, KeyCounter output) {
        /**
         * Number of crafts, up to limit, that the inventory can sustain given each key's net loss
         * per craft: (held − per-craft) / loss + 1. For example, consuming 3, getting 1 back and
         * holding 9 gives (9−3)/2 + 1 = 4. A key held below one craft's need gives 0, and keys
         * with no net loss leave the limit unchanged.
         */
        long batchSize(ICraftingInventory inventory, long limit) {
            for (var entry : consumed) {
                long held = inventory.extract(entry.getKey(), Long.MAX_VALUE, Actionable.SIMULATE);
                if (held < entry.getLongValue()) {
                    return 0;
                }

                long loss = entry.getLongValue() - output.get(entry.getKey());
                if (loss > 0) {
                    limit = Math.min(limit, (held - entry.getLongValue()) / loss + 1);
                }
            }
            return limit;
        }
    }

    /**
     * Cache key for accepts.
     */
    private record Validity(IPatternDetails.IInput input, AEKey key) {}

    /**
     * Remainders of one simulated craft and how many of them some slot accepts again.
     */
    private record Evaluation(KeyCounter returned, long reusable) {}

    /**
     * Reused only for sequential evaluations on the server thread.
     */
    private static final class Grid {
        /**
         * Per-slot counters handed to fillCraftingGrid.
         */
        private final KeyCounter[] table;
        /**
         * The nine slots of the 3×3 grid.
         */
        private final NonNullList<ItemStack> inventory = NonNullList.withSize(9, ItemStack.EMPTY);

        private Grid(int inputs) {
            this.table = new KeyCounter[inputs];
            Arrays.setAll(this.table, i -> new KeyCounter());
        }

        private void fill(List<List<GenericStack>> inputs) {
            Collections.fill(inventory, ItemStack.EMPTY);
            for (int i = 0; i < table.length; i++) {
                table[i].clear();
                for (var stack : inputs.get(i)) {
                    table[i].add(stack.what(), stack.amount());
                }
            }
        }
    }

    private record Selection(
            List<List<GenericStack>> choices,
            Object2LongMap<AEKey> available,
            boolean allowMissing) {}

    /**
     * Depth-first enumeration of slot fillings. Slots are visited in order, and each receives
     * getMultiplier units. Each unit picks an option at or after the previous unit's index, so
     * each multiset of options is tried once. taken sums the picks across all slots, so stock
     * shared by several slots is not counted twice.
     */
    private final class Search {
        final Object2LongMap<AEKey> available;
        final IPatternDetails.IInput[] inputs;
        final List<List<GenericStack>> options;
        final Integer[] order;
        final boolean allowMissing;
        final KeyCounter[] selected;
        final KeyCounter taken = new KeyCounter();
        /**
         * Shortfall of the current best candidate; branches whose shortfall already exceeds it are
         * cut.
         */
        long bestMissing = Long.MAX_VALUE;
        /**
         * Complete fillings reached so far; no new branch starts once this reaches
         * MAX_GRID_CHOICES.
         */
        int completeChoices;
        Evaluation best;
        List<List<GenericStack>> bestInputs;

        Search(Object2LongMap<AEKey> available, IPatternDetails.IInput[] inputs,
                List<List<GenericStack>> options, Integer[] order, boolean allowMissing) {
            this.available = available;
            this.inputs = inputs;
            this.options = options;
            this.order = order;
            this.allowMissing = allowMissing;
            this.selected = new KeyCounter[inputs.length];
            Arrays.setAll(selected, i -> new KeyCounter());
        }

        void visit(int depth, long missing) {
            // An equal shortfall still continues, because a tie can win on reusable remainders.
            if (missing > bestMissing || completeChoices >= MAX_GRID_CHOICES) {
                return;
            }
            if (depth == order.length) {
                if (++completeChoices > MAX_GRID_CHOICES) {
                    return;
                }
                // Built per slot index with only positive amounts; the list doubles as the
                // evaluation cache key.
                var key = new ObjectArrayList<List<GenericStack>>(selected.length);
                for (var bag : selected) {
                    var stacks = new ObjectArrayList<GenericStack>();
                    for (var entry : bag) {
                        if (entry.getLongValue() > 0) {
                            stacks.add(new GenericStack(entry.getKey(), entry.getLongValue()));
                        }
                    }
                    key.add(stacks);
                }
                var result = evaluate(key);
                // A replacement needs a smaller shortfall or more reusable remainders. On a full
                // tie the earlier candidate stays, which favours the less damaged options sorted
                // first.
                if (result != null && (missing < bestMissing || best == null || result.reusable() > best.reusable())) {
                    best = result;
                    bestInputs = key;
                    bestMissing = missing;
                }
                return;
            }

            int index = order[depth];
            // order maps the search depth to the slot filled at that depth.
            visitUnits(depth, index, inputs[index].getMultiplier(), 0, missing);
        }

        private void visitUnits(int depth, int index, long units, int start, long missing) {
            if (missing > bestMissing || completeChoices >= MAX_GRID_CHOICES) {
                return;
            }
            // All units of this slot are placed, so the search moves on to the next slot in order.
            if (units == 0) {
                visit(depth + 1, missing);
                return;
            }

            for (int optionIndex = start; optionIndex < options.get(index).size(); optionIndex++) {
                var option = options.get(index).get(optionIndex);
                long count = option.amount();
                long held = this.available.getLong(option.what());
                long already = taken.get(option.what());
                // Stock left for this key after the earlier picks on this path. The shortfall is
                // the part of the unit it cannot cover; for example, 5 held, 4 taken and a unit of
                // 2 leave 1 missing.
                long available = Math.max(0, held - already);
                long addedMissing = Math.max(0, count - available);
                if (addedMissing > 0 && !allowMissing) {
                    continue;
                }
                // A unit may run short only when its option equals the slot's first alternative,
                // the same option that allowMissing adds.
                if (addedMissing > 0 && !option.equals(inputs[index].getPossibleInputs()[0])) {
                    continue;
                }
                KeyAmounts.addTo(taken, option.what(), count);
                selected[index].add(option.what(), count);
                visitUnits(depth, index, units - 1, optionIndex, LongMath.saturatedAdd(missing, addedMissing));
                // Undo the pick so that sibling branches see the state as it was before.
                selected[index].remove(option.what(), count);
                taken.remove(option.what(), count);
            }
        }
    }
}
