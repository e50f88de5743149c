/*
 * Replays a crafting plan against a simulated stock to check that its crafts can run in some
 * order, to find the starting stock a run needs, and to work out what extra stock would let a
 * stalled plan finish. The stock starts from the plan's used, emitted and missing items. Each pass
 * tries one craft of every unfinished task in list order: it takes inputs, allowing fuzzy
 * substitutes from the same primary-key group, returns containers and adds outputs. Identical
 * passes, and exact crafts with fixed inputs, are applied in bulk so large counts don't need one
 * pass per craft. Stock held by the seed reservations for a pattern is subtracted from what that
 * pattern may take. After a successful run, the dispatch order, the input and remainder
 * allocations and the required stock are handed to a CraftingPlan.
 */
package com.pelvetia.crafting;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.pattern.AECraftingPattern;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.function.ObjLongConsumer;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Each instance changes its stock and task counts while it runs, so every caller builds a fresh
 * one for each replay.
 */
final class CraftingCpuReplay {
    /**
     * Upper bound on passes in one run. Reaching it sets passLimitReached, which lacking reports
     * as an error instead of retrying.
     */
    private static final int MAX_PASSES = 1_000_000;
    /**
     * Upper bound on how many times lacking grows its extra stock and replays before it gives up.
     */
    private static final int MAX_SHORTAGE_ATTEMPTS = 1_024;

    private final Level level;
    private final ImprovedCraftingCalculation calculation;
    /**
     * Simulated stock per key. It is seeded in the constructor and changed by every take,
     * container return, output, assembler batch and bulk repeat.
     */
    private final AEKey2LongMap inventory = new AEKey2LongMap.CheckedOpenHashMap();
    private final ObjectArrayList<Task> tasks;
    /**
     * Candidate stacks per input, keyed by input identity. Cleared whenever index meets a new key,
     * because that key may be a new fuzzy match.
     */
    private final Reference2ObjectOpenHashMap<IPatternDetails.IInput, ObjectArrayList<GenericStack>> candidates
            = new Reference2ObjectOpenHashMap<>();
    /**
     * Net change per key during the current pass. It is compared with the previous pass to spot
     * identical passes, and repeatPass multiplies it out.
     */
    private AEKey2LongMap passDelta;
    /**
     * Gross amount taken per key during the current pass. repeatPass subtracts it from stock when
     * it measures spare stock.
     */
    private AEKey2LongMap passTaken;
    private final CraftingSeedReservations seeds;
    /**
     * Container items returned per pattern, summed over single crafts, assembler batches and bulk
     * repeats.
     */
    private final Map<IPatternDetails, KeyCounter> remainderAllocations = new Object2ObjectOpenHashMap<>();
    /**
     * Scratch map filled by every takeOnce call and reused as the claim map in shortages. A Taken
     * result is therefore only valid until the next such call.
     */
    private AEKey2LongMap takenKeys;
    private AEKey2LongMap takenContainers;
    /**
     * Known keys grouped by primary key. This is the source of fuzzy substitutes for candidates
     * and for the assembler view's fuzzy templates.
     */
    private final Object2ObjectOpenHashMap<Object, ObjectArrayList<AEKey>> keysByGroup = new Object2ObjectOpenHashMap<>();
    /**
     * The single Taken object that takeOnce fills and returns on success.
     */
    private Taken taken;
    /**
     * For each key taken this pass, the largest seed reservation among the patterns that took it.
     * repeatPass keeps this much back.
     */
    private AEKey2LongMap passReserve;
    /**
     * Scratch net change of one craft, used only by repeatIndependentCycle.
     */
    private AEKey2LongMap batchDelta;
    /**
     * Actual inputs per pattern. Created lazily, and only for tasks whose take was inexact or that
     * were batched through the assembler simulation.
     */
    private Object2ObjectOpenHashMap<IPatternDetails, KeyCounter> inputAllocations;
    /**
     * Set at the start of run from fixedInputChoices. When false, repeatIndependentCycle never
     * repeats.
     */
    private boolean independentCycleBatches;
    /**
     * Peak amount per key that the starting stock had to hold. Only filled while initialInventory
     * is set.
     */
    private final KeyCounter required = new KeyCounter();
    /**
     * Per key, how much start-of-pass stock the current pass needed. repeatPass scales it into
     * required.
     */
    private final KeyCounter passRequired = new KeyCounter();
    /**
     * Stock snapshot taken when run begins. When it is non-null, require and applyTaken track
     * required stock; when it is null, they skip that work.
     */
    private AEKey2LongMap initialInventory;
    private boolean passLimitReached;
    /**
     * Batches of dispatch steps, filled only when recordDispatchOrder is set.
     */
    private final List<CraftingDispatchOrder.Batch> dispatchOrder = new ArrayList<>();
    /**
     * Steps of the current pass, replaced at the start of each pass while recording.
     */
    private List<CraftingDispatchOrder.Step> passOrder;
    private final boolean recordDispatchOrder;

    /**
     * Starting stock is the plan's used, emitted and missing items plus extra, which lacking grows
     * between attempts.
     */
    private CraftingCpuReplay(ImprovedCraftingCalculation calculation, ICraftingPlan plan, KeyCounter extra) {
        this.calculation = calculation;
        this.level = calculation.getLevel();
        ObjLongConsumer<AEKey> addToInventory = this.inventory::addTo;
        KeyCounterOps.forEach(plan.usedItems(), addToInventory);
        KeyCounterOps.forEach(plan.emittedItems(), addToInventory);
        KeyCounterOps.forEach(plan.missingItems(), addToInventory);
        KeyCounterOps.forEach(extra, addToInventory);

        var taskMap = new Object2ObjectOpenHashMap<IPatternDetails, Task>();
        Map<IPatternDetails, Long> counts = plan.patternTimes();
        // When the map is a fastutil primitive map, counts are read as longs without boxing. Both
        // branches build one Task per pattern, with its planned count as remaining.
        if (counts instanceof Object2LongMap<?> primitive) {
            for (var entry : primitive.object2LongEntrySet()) {
                var pattern = (IPatternDetails) entry.getKey();
                taskMap.put(pattern, new Task(pattern, entry.getLongValue()));
            }
        } else {
            counts.forEach((pattern, count) -> taskMap.put(pattern, new Task(pattern, count)));
        }
        // Task order follows the hash map's iteration order, and each pass visits tasks in this
        // order.
        this.tasks = new ObjectArrayList<>(taskMap.values());
        // The seed reservations read each pattern's live remaining count through the task map, so
        // they follow progress as tasks are worked off.
        this.seeds = new CraftingSeedReservations(taskMap.keySet(), pattern -> taskMap.get(pattern).remaining);

        // Stock keys, outputs, possible inputs and their containers are indexed up front, so fuzzy
        // groups are filled before candidates are first built. Keys that appear later still go
        // through index, which clears the cache.
        for (var key : this.inventory.keySet()) {
            index(key);
        }
        for (int i = 0; i < this.tasks.size(); i++) {
            var task = this.tasks.get(i);
            for (int o = 0; o < task.outputs.size(); o++) {
                GenericStack output = task.outputs.get(o);
                index(output.what());
            }
            for (var input : task.inputs) {
                for (var possible : input.getPossibleInputs()) {
                    index(possible.what());
                    var container = input.getRemainingKey(possible.what());
                    if (container != null) index(container);
                }
            }
        }
        this.recordDispatchOrder = needsDispatchOrder(plan.finalOutput().what());
    }

    /**
     * A dispatch order is recorded only for plans with multi-pattern cycles. Every task must be a
     * plain, non-pseudo pattern whose inputs each have one fixed, container-free option that is
     * not the final output, and whose outputs total no more than its inputs. Sums use BigInteger
     * so amount times multiplier cannot overflow. Example: inputs 2×3 and 1×1 give consumed 7, so
     * outputs totalling 7 pass and 8 return false.
     */
    private boolean needsDispatchOrder(AEKey finalOutput) {
        if (!this.seeds.hasMultiPatternCycles()) return false;
        for (var task : this.tasks) {
            if (task.pattern instanceof IMolecularAssemblerSupportedPattern
                    || PseudoPatternDetails.isPseudo(task.pattern)) {
                return false;
            }
            BigInteger consumed = BigInteger.ZERO;
            BigInteger produced = BigInteger.ZERO;
            for (var input : task.inputs) {
                var inputs = input.getPossibleInputs();
                if (inputs.length != 1 || candidates(input).size() != 1
                        || input.getRemainingKey(inputs[0].what()) != null
                        || inputs[0].what().equals(finalOutput)) {
                    return false;
                }
                consumed = consumed.add(BigInteger.valueOf(inputs[0].amount())
                        .multiply(BigInteger.valueOf(input.getMultiplier())));
            }
            for (var output : task.outputs) {
                produced = produced.add(BigInteger.valueOf(output.amount()));
            }
            if (produced.compareTo(consumed) > 0) return false;
        }
        return true;
    }

    /**
     * A plan that already carries a dispatch order is checked by replaying that order. Otherwise,
     * plans where order cannot matter only need their net balance checked. All other plans are
     * replayed step by step and must end with the final output in stock before allocations are
     * recorded.
     */
    static boolean runs(ICraftingPlan plan, ImprovedCraftingCalculation calculation) throws InterruptedException {
        calculation.handlePausing();
        List<CraftingDispatchOrder.Batch> order = CraftingDispatchOrder.forPlan(plan);
        if (!order.isEmpty()) {
            return CraftingOrderReplay.requiredStock(plan, order, calculation) != null;
        }
        var replay = new CraftingCpuReplay(calculation, plan, new KeyCounter());
        if (replay.orderFree()) return replay.balances(plan);
        boolean runs = replay.run() && replay.coversOutput(plan);
        if (runs) replay.recordAllocations(plan);
        return runs;
    }

    /**
     * Follows the same dispatch-order path as runs. Otherwise it always replays with
     * required-stock tracking on, since balances tracks no required stock. Returns the peak
     * starting stock per key, or null when the replay cannot complete or does not cover the
     * output.
     */
    static @Nullable KeyCounter requiredStock(ICraftingPlan plan, ImprovedCraftingCalculation calculation) throws InterruptedException {
        calculation.handlePausing();
        List<CraftingDispatchOrder.Batch> order = CraftingDispatchOrder.forPlan(plan);
        if (!order.isEmpty()) {
            return CraftingOrderReplay.requiredStock(plan, order, calculation);
        }
        var replay = new CraftingCpuReplay(calculation, plan, new KeyCounter());
        if (replay.run(true) && replay.coversOutput(plan)) {
            replay.recordAllocations(plan);
            return replay.required;
        }
        return null;
    }

    /**
     * Checks only assembler patterns. Each must simulate to a fixed result with no remainders; the
     * first one that does not makes the whole check false.
     */
    static boolean validatesNativeRecipes(ICraftingPlan plan, ImprovedCraftingCalculation calculation)
            throws InterruptedException {
        for (var pattern : plan.patternTimes().keySet()) {
            if (pattern instanceof IMolecularAssemblerSupportedPattern assembler) {
                calculation.handlePausing();
                if (!calculation.assemblerSimulation(assembler).hasFixedResultWithoutRemainders()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Grows extra until a replay completes with the final output covered, then returns extra. If a
     * run completes but is short of output, the shortfall of the output itself is added; for
     * example, ending with 3 of 5 adds 2. If a run stalls, the pending tasks' shortages are added
     * before replaying.
     */
    static KeyCounter lacking(ICraftingPlan plan, ImprovedCraftingCalculation calculation) throws InterruptedException {
        var extra = new KeyCounter();
        for (int attempt = 0; attempt < MAX_SHORTAGE_ATTEMPTS; attempt++) {
            calculation.handlePausing();
            var replay = new CraftingCpuReplay(calculation, plan, extra);
            if (replay.run()) {
                GenericStack output = plan.finalOutput();
                long shortOfOutput = output.amount() - replay.inventory.getLong(output.what());
                if (shortOfOutput <= 0) {
                    replay.recordAllocations(plan);
                    return extra;
                }
                KeyAmounts.addTo(extra, output.what(), shortOfOutput);
                continue;
            }
            // A run that hit the pass limit is not a shortage, so adding stock would not help and
            // the error is reported at once.
            if (replay.passLimitReached) {
                throw CraftingCalculationFailure.withDetails("pelvetia.crafting_replay_limit",
                        plan.finalOutput().what().getDisplayName().copy(),
                        Long.toString(plan.finalOutput().amount()),
                        Integer.toString(MAX_PASSES));
            }
            KeyCounter shortages = replay.shortages();
            // Work remains, yet no task lacks stock for its next craft, so more stock cannot help.
            // The first unfinished task is named in the error.
            if (shortages.isEmpty()) {
                Task pending = replay.tasks.stream().filter(task -> task.remaining > 0)
                        .findFirst().orElseThrow();
                throw CraftingCalculationFailure.withDetails("pelvetia.crafting_recipe_stalled",
                        plan.finalOutput().what().getDisplayName().copy(),
                        Long.toString(plan.finalOutput().amount()),
                        pending.pattern.getPrimaryOutput().what().getDisplayName().copy(),
                        Long.toString(pending.remaining));
            }
            KeyCounterOps.addAll(extra, shortages);
        }
        throw CraftingCalculationFailure.withDetails("pelvetia.crafting_shortage_resolution_limit",
                plan.finalOutput().what().getDisplayName().copy(),
                Long.toString(plan.finalOutput().amount()),
                Integer.toString(MAX_SHORTAGE_ATTEMPTS));
    }

    /**
     * True when the simulated stock holds at least the planned final output amount.
     */
    private boolean coversOutput(ICraftingPlan plan) {
        GenericStack output = plan.finalOutput();
        return this.inventory.getLong(output.what()) >= output.amount();
    }

    /**
     * Adds what the given number of crafts would consume if every input used its first encoded
     * option in full: amount × multiplier × crafts. Example: 2 X with multiplier 3 over 4 crafts
     * adds 24 X. Inputs with no options are skipped, and zero or negative crafts add nothing.
     */
    private static void addEncodedInputs(Task task, KeyCounter consumed, long crafts) {
        if (crafts <= 0) return;
        for (var input : task.inputs) {
            var possible = input.getPossibleInputs();
            if (possible.length == 0) continue;
            KeyAmounts.addTo(consumed, possible[0].what(),
                    KeyAmounts.multiply(possible[0].what(), crafts,
                            KeyAmounts.multiply(possible[0].what(), input.getMultiplier(),
                                    possible[0].amount())));
        }
    }

    /**
     * Only a CraftingPlan can take the results. Required items are passed only when
     * initialInventory was set, because required is never filled otherwise.
     */
    private void recordAllocations(ICraftingPlan plan) {
        if (plan instanceof CraftingPlan concrete) {
            concrete.recordDispatchOrder(this.dispatchOrder);
            concrete.recordInputAllocations(
                    this.inputAllocations == null ? Map.of() : this.inputAllocations);
            concrete.recordRemainderAllocations(this.remainderAllocations);
            if (this.initialInventory != null) concrete.recordRequiredItems(this.required);
        }
    }

    /**
     * A key already in its group changes nothing. Only a new key clears the candidate cache.
     */
    private void index(AEKey key) {
        var group = this.keysByGroup.computeIfAbsent(key.getPrimaryKey(), ignored -> new ObjectArrayList<>(1));
        if (!group.contains(key)) {
            group.add(key);
            // A new key may widen the fuzzy candidates of any input.
            this.candidates.clear();
        }
    }

    /**
     * Checks net amounts only, ignoring order. The stock map itself is charged each task's
     * first-option inputs and credited its outputs for every remaining craft. Any negative key
     * fails. Example: 4 X and a task taking 2 X per craft for 2 crafts leaves 0 and passes, while
     * 3 crafts leave −2 and fail.
     */
    private boolean balances(ICraftingPlan plan) {
        AEKey2LongMap balance = this.inventory;
        for (int taskIndex = 0; taskIndex < this.tasks.size(); taskIndex++) {
            Task task = this.tasks.get(taskIndex);
            long times = task.remaining;
            for (var input : task.inputs) {
                var possible = input.getPossibleInputs();
                if (possible.length == 0) continue;
                balance.addTo(possible[0].what(),
                        -KeyAmounts.multiply(possible[0].what(),
                                KeyAmounts.multiply(possible[0].what(), possible[0].amount(),
                                        input.getMultiplier()), times));
            }
            for (int outputIndex = 0; outputIndex < task.outputs.size(); outputIndex++) {
                GenericStack output = task.outputs.get(outputIndex);
                balance.addTo(output.what(), KeyAmounts.multiply(output.what(), output.amount(), times));
            }
        }
        for (var iterator = balance.values().iterator(); iterator.hasNext(); ) {
            if (iterator.nextLong() < 0) return false;
        }
        GenericStack output = plan.finalOutput();
        return balance.getLong(output.what()) >= output.amount();
    }

    /**
     * True when order cannot change the result. There must be no cycles and no input with more
     * than one option or fuzzy candidate. No input may leave a container, and any assembler
     * pattern must be native with neither item nor fluid substitution.
     */
    private boolean orderFree() {
        if (this.seeds.hasCycles()) return false;
        for (int taskIndex = 0; taskIndex < this.tasks.size(); taskIndex++) {
            Task task = this.tasks.get(taskIndex);
            if (task.pattern instanceof IMolecularAssemblerSupportedPattern assembler) {
                if (!(assembler instanceof AECraftingPattern nativePattern)
                        || nativePattern.canSubstitute() || nativePattern.canSubstituteFluids()) {
                    return false;
                }
            }
            for (var input : task.inputs) {
                var possible = input.getPossibleInputs();
                if (possible.length > 1 || candidates(input).size() > 1) return false;
                if (possible.length == 1 && input.getRemainingKey(possible[0].what()) != null) return false;
            }
        }
        // The costlier simulation check runs only after every task has passed the cheap checks
        // above.
        for (int taskIndex = 0; taskIndex < this.tasks.size(); taskIndex++) {
            Task task = this.tasks.get(taskIndex);
            if (task.pattern instanceof IMolecularAssemblerSupportedPattern assembler
                    && !this.calculation.assemblerSimulation(assembler).hasFixedResultWithoutRemainders()) {
                return false;
            }
        }
        return true;
    }

    private boolean run() throws InterruptedException {
        return run(false);
    }

    /**
     * Returns true once every task is done. Returns false when a pass crafts nothing while a task
     * is still waiting, or when MAX_PASSES passes go by. Each pass gives every unfinished task at
     * most one single craft plus any bulk repeat, and finished tasks are dropped at the end of the
     * pass.
     */
    private boolean run(boolean recordRequiredStock) throws InterruptedException {
        this.independentCycleBatches = fixedInputChoices();
        // The starting stock is snapshotted, turning on required tracking, when the caller asks
        // for it or when any assembler pattern is present.
        if (recordRequiredStock || this.tasks.stream()
                .anyMatch(task -> task.pattern instanceof IMolecularAssemblerSupportedPattern)) {
            this.initialInventory = new AEKey2LongMap.CheckedOpenHashMap();
            this.initialInventory.putAll(this.inventory);
        }
        this.passDelta = new AEKey2LongMap.CheckedOpenHashMap(this.tasks.size());
        this.passTaken = new AEKey2LongMap.CheckedOpenHashMap(this.tasks.size());
        this.passReserve = new AEKey2LongMap.CheckedOpenHashMap();
        this.batchDelta = new AEKey2LongMap.CheckedOpenHashMap();
        this.takenKeys = new AEKey2LongMap.CheckedOpenHashMap(4);
        this.takenContainers = new AEKey2LongMap.CheckedOpenHashMap(1);
        this.taken = new Taken(this.takenKeys, this.takenContainers);
        var crafted = new ObjectArrayList<Task>(this.tasks.size());
        var previousCrafted = new ObjectArrayList<Task>(this.tasks.size());
        var previousDelta = new AEKey2LongMap.CheckedOpenHashMap(this.tasks.size());
        var idle = new ObjectArrayList<Task>();
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            if (this.recordDispatchOrder) this.passOrder = new ArrayList<>();
            crafted.clear();
            idle.clear();
            this.passDelta.clear();
            this.passTaken.clear();
            this.passReserve.clear();
            this.passRequired.clear();
            // exact stays true only if every craft this pass was exact, or reused the previous
            // assembler grid, and none was bulk-repeated. Only then may the whole pass be repeated
            // in bulk.
            boolean exact = true;
            for (int taskIndex = 0; taskIndex < this.tasks.size(); taskIndex++) {
                this.calculation.handlePausing();
                Task task = this.tasks.get(taskIndex);
                if (task.remaining <= 0) continue;
                // takeOnce returns the shared Taken, so it is applied before any further takeOnce
                // call.
                Taken taken = takeOnce(task);
                if (taken == null) {
                    idle.add(task);
                    continue;
                }
                apply(task, taken);
								long before = task.remaining;
								task.remaining--;
                crafted.add(task);
                // A plain task counts as unchanged when its take was exact. An assembler task
                // counts as unchanged when its grid inputs match the previous result.
                boolean sameGrid = task.lastAssemblerResult == null ? taken.exact
                        : task.previousAssemblerResult != null && task.lastAssemblerResult.inputs()
                        .equals(task.previousAssemblerResult.inputs());
                task.previousAssemblerResult = task.lastAssemblerResult;
                // Short-circuiting means repeatIndependentCycle runs only when sameGrid holds. A
                // bulk repeat makes the pass inexact.
                exact &= sameGrid && !repeatIndependentCycle(task, taken);
								// The step count includes any bulk repeat just made. For example,
								// 1 craft plus 7 repeats records 8.
								if (this.recordDispatchOrder) this.passOrder.add(
										new CraftingDispatchOrder.Step(task.pattern, before - task.remaining));
                // A lone assembler task plans all further crafts at once from its next simulated
                // grid, and the pass is then marked inexact.
                if (this.tasks.size() == 1 && task.lastAssemblerResult != null) {
                    CraftingAssemblerSimulation.Result next = task.remaining > 0
                            ? task.assemblerSimulation.select(view(task), false) : null;
                    if (next != null) {
                        CraftingAssemblerBatch batch = CraftingAssemblerBatch.plan(
                                task.assemblerSimulation, next, view(task), task.remaining);
                        // Earlier crafts are counted at encoded amounts, and the map is registered
                        // as this pattern's input allocation, before the batch's real consumption
                        // is added.
                        if (task.consumed == null) {
                            task.consumed = new KeyCounter();
                            addEncodedInputs(task, task.consumed, task.total - task.remaining);
                            if (this.inputAllocations == null) this.inputAllocations = new Object2ObjectOpenHashMap<>();
                            this.inputAllocations.put(task.pattern, task.consumed);
                        }
                        KeyCounterOps.addAll(task.consumed, batch.consumed);
                        // Peak stock the batch needs is recorded against the starting stock.
                        KeyCounterOps.forEach(batch.peak, this::require);
                        KeyCounterOps.forEach(batch.delta, (key, amount) -> {
                            index(key);
                            this.inventory.addTo(key, amount);
                        });
                        if (!batch.returned.isEmpty()) {
                            KeyCounterOps.addAll(this.remainderAllocations
                                    .computeIfAbsent(task.pattern, ignored -> new KeyCounter()), batch.returned);
                        }
                        task.remaining -= batch.crafts;
                        exact = false;
                    }
                }
            }
            // Nothing crafted this pass: the run succeeded only if no task was left waiting for
            // inputs.
            if (crafted.isEmpty()) return idle.isEmpty();
            if (this.recordDispatchOrder) this.dispatchOrder.add(
                    new CraftingDispatchOrder.Batch(this.passOrder, 1, true));
            // A pass matching the previous one in crafted tasks and in net change, and fully
            // exact, is repeated in bulk.
            if (exact && crafted.equals(previousCrafted) && this.passDelta.equals(previousDelta)) {
                repeatPass(crafted, idle);
            }
            previousCrafted.clear();
            previousCrafted.addAll(crafted);
            previousDelta.clear();
            previousDelta.putAll(this.passDelta);
            // Drop finished tasks, keeping the order of the rest.
            int remaining = 0;
            for (int i = 0; i < this.tasks.size(); i++) {
                var task = this.tasks.get(i);
                if (task.remaining > 0) this.tasks.set(remaining++, task);
            }
            // Truncating after the compaction drops the finished tasks that were left at the tail.
            this.tasks.size(remaining);
        }
        this.passLimitReached = true;
        return false;
    }

    /**
     * After one exact craft of a plain task whose inputs each have a single candidate, the rest of
     * its remaining count can be done at once. Returns true when it did so, which marks the pass
     * inexact.
     */
    private boolean repeatIndependentCycle(Task task, Taken taken) {
        if (!this.independentCycleBatches || !taken.exact || task.remaining <= 0
                || task.pattern instanceof IMolecularAssemblerSupportedPattern) return false;
        for (var input : task.inputs) {
            if (candidates(input).size() != 1) return false;
        }
        AEKey2LongMap delta = this.batchDelta;
        delta.clear();
        taken.keys.forEachEntry((key, amount) -> delta.addTo(key, -amount));
        taken.containers.forEachEntry(delta::addTo);
        for (GenericStack output : task.outputs) delta.addTo(output.what(), output.amount());
        // Outside a single-pattern cycle, a net loss of any key rules out the bulk repeat.
        if (!this.seeds.isSinglePatternCycle(task.pattern)) {
            for (var iterator = delta.values().iterator(); iterator.hasNext(); ) {
                long change = iterator.next();
                if (change < 0) return false;
            }
        }
        // Each key lost per craft limits repeats to (available − required) / loss + 1, where
        // available already reflects the first craft. Example: 10 available, 3 taken per craft and
        // 1 lost gives 8.
        long repeats = task.remaining;
        for (var entry : taken.keys.object2LongEntrySet()) {
            AEKey key = entry.getKey();
            long available = this.inventory.getLong(key) - this.seeds.reserved(task.pattern, key);
            long required = entry.getLongValue();
            if (available < required) return false;
            var loss = -delta.getLong(key);
            if (loss > 0) repeats = Math.min(repeats, (available - required) / loss + 1);
        }
        if (repeats <= 0) return false;
        // Each key must be present at its peak: one full take plus the loss of every later repeat.
        for (var entry : taken.keys.object2LongEntrySet()) {
            long need = KeyAmounts.add(entry.getKey(), entry.getLongValue(),
                    KeyAmounts.multiply(entry.getKey(), Math.max(0, -delta.getLong(entry.getKey())), repeats - 1));
            require(entry.getKey(), need);
        }
        for (var entry : delta.object2LongEntrySet()) {
            long change = KeyAmounts.multiply(entry.getKey(), entry.getLongValue(), repeats);
            this.inventory.addTo(entry.getKey(), change);
            this.passDelta.addTo(entry.getKey(), change);
        }
        task.remaining -= repeats;
        repeatRemainders(task, repeats);
        if (task.consumed != null) addEncodedInputs(task, task.consumed, repeats);
        return true;
    }

    /**
     * True only when no task is an assembler pattern and every input has exactly one candidate.
     */
    private boolean fixedInputChoices() {
        for (var task : this.tasks) {
            if (task.pattern instanceof IMolecularAssemblerSupportedPattern) return false;
            for (var input : task.inputs) {
                if (candidates(input).size() != 1) return false;
            }
        }
        return true;
    }

    // Repeats an identical pass in bulk as long as no idle task could start in between.
    private void repeatPass(ObjectArrayList<Task> crafted, ObjectArrayList<Task> idle) {
        // If any idle task can already start, the next pass would differ, so nothing is repeated.
        for (int patternIndex = 0; patternIndex < idle.size(); patternIndex++) {
            Task task = idle.get(patternIndex);
            if (takeOnce(task) != null) return;
        }
        // repeats starts capped by the smallest remaining count among the crafted tasks.
        long repeats = Long.MAX_VALUE;
        for (int patternIndex = 0; patternIndex < crafted.size(); patternIndex++) {
            repeats = Math.min(repeats, crafted.get(patternIndex).remaining);
        }
        // Each key the pass runs down caps repeats at spare / loss. Spare is stock after the pass,
        // less the pass's gross take and the largest reservation. Example: stock 20, taken 5,
        // reserve 0 and loss 5 gives 3.
        for (var entry : this.passDelta.object2LongEntrySet()) {
            long delta = entry.getLongValue();
            if (delta >= 0) continue;
            long spare = this.inventory.getLong(entry.getKey()) - this.passTaken.getLong(entry.getKey())
                    - this.passReserve.getLong(entry.getKey());
            repeats = Math.min(repeats, spare < 0 ? 0 : spare / -delta);
        }
        // For each idle input that the pass keeps feeding, repeats is capped so its stock stays
        // short of one craft's need. Example: need 8, held 2 and 3 gained per pass give (8−1−2)/3
        // = 1, leaving 5.
        for (int patternIndex = 0; patternIndex < idle.size(); patternIndex++) {
            Task task = idle.get(patternIndex);
            for (var input : task.inputs) {
                var possible = input.getPossibleInputs();
                if (possible.length == 0) continue;
                long held = 0;
                long gained = 0;
                var options = candidates(input);
                for (int candidateIndex = 0; candidateIndex < options.size(); candidateIndex++) {
                    GenericStack candidate = options.get(candidateIndex);
                    held = LongMath.saturatedAdd(held, Math.max(0,
                            this.inventory.getLong(candidate.what()) - this.seeds.reserved(task.pattern, candidate.what())));
                    gained = LongMath.saturatedAdd(gained, Math.max(0, this.passDelta.getLong(candidate.what())));
                }
                long need = KeyAmounts.multiply(possible[0].what(), possible[0].amount(), input.getMultiplier());
                if (gained > 0 && held < need) {
                    repeats = Math.min(repeats, (need - 1 - held) / gained);
                }
            }
        }
        // Stop when nothing can be repeated, or when no cap was applied at all.
        if (repeats <= 0 || repeats == Long.MAX_VALUE) return;
        if (this.recordDispatchOrder) this.dispatchOrder.add(
                new CraftingDispatchOrder.Batch(this.passOrder, repeats, true));
        // Required stock grows as in repeatIndependentCycle: the pass's own need plus every later
        // pass's loss.
        for (var entry : this.passRequired) {
            long need = KeyAmounts.add(entry.getKey(), entry.getLongValue(),
                    KeyAmounts.multiply(entry.getKey(), Math.max(0, -this.passDelta.getLong(entry.getKey())), repeats - 1));
            require(entry.getKey(), need);
        }
        for (int patternIndex = 0; patternIndex < crafted.size(); patternIndex++) {
            Task task = crafted.get(patternIndex);
            task.remaining -= repeats;
            repeatRemainders(task, repeats);
            if (task.consumed != null) {
                // Assembler tasks repeat their last grid's consumption, and other tasks repeat
                // their encoded inputs.
                if (task.lastAssemblerResult != null) {
                    for (var input : task.lastAssemblerResult.consumed()) {
                        KeyAmounts.addTo(task.consumed, input.getKey(),
                                KeyAmounts.multiply(input.getKey(), input.getLongValue(), repeats));
                    }
                } else {
                    addEncodedInputs(task, task.consumed, repeats);
                }
            }
        }
        // The net change is applied once counts and allocations are updated. passDelta itself
        // stays as one pass for the next comparison.
        for (var entry : this.passDelta.object2LongEntrySet()) {
            this.inventory.addTo(entry.getKey(), KeyAmounts.multiply(entry.getKey(), entry.getLongValue(), repeats));
        }
    }

    /**
     * Applies one craft to the stock. lastReturns keeps only this craft's containers, so bulk
     * repeats can multiply them.
     */
    private void apply(Task task, Taken taken) {
        if (!taken.containers.isEmpty()) {
            var returned = this.remainderAllocations.computeIfAbsent(task.pattern, ignored -> new KeyCounter());
            taken.containers.forEachEntry((key, amount) -> KeyAmounts.addTo(returned, key, amount));
            if (task.lastReturns == null) task.lastReturns = new KeyCounter();
            task.lastReturns.clear();
            taken.containers.forEachEntry(task.lastReturns::set);
        } else if (task.lastReturns != null) {
            task.lastReturns.clear();
        }
        // The first inexact take starts tracking actual inputs. Earlier crafts, total − remaining
        // before this craft's decrement, are counted at encoded amounts.
        if (!taken.exact && task.consumed == null) {
            task.consumed = new KeyCounter();
            addEncodedInputs(task, task.consumed, task.total - task.remaining);
            if (this.inputAllocations == null) this.inputAllocations = new Object2ObjectOpenHashMap<>();
            this.inputAllocations.put(task.pattern, task.consumed);
        }
        if (task.consumed != null) {
            taken.keys.forEachEntry((key, amount) -> KeyAmounts.addTo(task.consumed, key, amount));
        }
        // Keeps the largest reservation any pattern held on each taken key this pass.
        taken.keys.forEachEntry((key, ignored) ->
                this.passReserve.put(key, Math.max(this.passReserve.getLong(key), this.seeds.reserved(task.pattern, key))));
        taken.keys.forEachEntry(this::applyTaken);
        taken.containers.forEachEntry(this::applyContainer);
        for (int i = 0; i < task.outputs.size(); i++) {
            GenericStack output = task.outputs.get(i);
            this.inventory.addTo(output.what(), output.amount());
            this.passDelta.addTo(output.what(), output.amount());
        }
    }

    /**
     * apply created the pattern's remainder entry whenever lastReturns is non-empty, so the entry
     * exists here.
     */
    private void repeatRemainders(Task task, long repeats) {
        if (task.lastReturns == null || task.lastReturns.isEmpty()) return;
        var returned = this.remainderAllocations.get(task.pattern);
        KeyCounterOps.forEach(task.lastReturns, (key, count) ->
                KeyAmounts.addTo(returned, key, KeyAmounts.multiply(key, count, repeats)));
    }

    /**
     * require is checked while stock still holds the taken amount. passRequired records how much
     * of the take had to exist at the start of the pass, which is the amount less what this pass
     * already gained; taking 5 after a gain of 3 needs 2.
     */
    private void applyTaken(AEKey key, long amount) {
        require(key, amount);
        if (this.initialInventory != null) {
            this.passRequired.set(key, Math.max(this.passRequired.get(key),
                    KeyAmounts.subtract(key, amount, this.passDelta.getLong(key))));
        }
        this.inventory.addTo(key, -amount);
        this.passDelta.addTo(key, -amount);
        this.passTaken.addTo(key, amount);
    }


    /**
     * Turns a need against current stock into a need against starting stock: amount + initial −
     * current. Example: initial 10, current 4 and amount 3 give 9. required keeps the peak over
     * the whole run.
     */
    private void require(AEKey key, long amount) {
        if (this.initialInventory == null) return;
        long fromInitial = KeyAmounts.add(key, amount, KeyAmounts.subtract(key,
                this.initialInventory.getLong(key), this.inventory.getLong(key)));
        this.required.set(key, Math.max(this.required.get(key), fromInitial));
    }

    /**
     * Containers can be keys not yet seen, so they are indexed before being counted.
     */
    private void applyContainer(AEKey key, long amount) {
        index(key);
        this.inventory.addTo(key, amount);
        this.passDelta.addTo(key, amount);
    }

    /**
     * Works out one craft's inputs without changing stock, filling the shared scratch maps, and
     * returns null if any input cannot be met. exact holds only when each input used its first
     * encoded option in full.
     */
    private @Nullable Taken takeOnce(Task task) {
        IPatternDetails pattern = task.pattern;
        // Assembler patterns are simulated on the main thread.
        if (pattern instanceof IMolecularAssemblerSupportedPattern
                && ImprovedCraftingCalculation.isCalculationThread()) {
            return ImprovedCraftingCalculation.runOnMainThread(() -> takeOnce(task));
        }
        var keys = this.takenKeys;
        var containers = this.takenContainers;
        keys.clear();
        containers.clear();
        if (pattern instanceof IMolecularAssemblerSupportedPattern assembler) {
            // The simulation is created on first use and kept on the task.
            if (task.assemblerSimulation == null) {
                task.assemblerSimulation = this.calculation.assemblerSimulation(assembler);
            }
            CraftingAssemblerSimulation.Result result = task.assemblerSimulation.select(view(task), false);
            if (result == null) return null;
            task.lastAssemblerResult = result;
            KeyCounterOps.forEach(result.consumed(), keys::addTo);
            KeyCounterOps.forEach(result.returned(), containers::addTo);
            boolean exact = true;
            // A grid is exact when every stack in slot i matches the first encoded option of input
            // i.
            for (int i = 0; i < result.inputs().size(); i++) {
                for (GenericStack stack : result.inputs().get(i)) {
                    if (!stack.what().equals(task.inputs[i].getPossibleInputs()[0].what())) exact = false;
                }
            }
            this.taken.exact = exact;
            return this.taken;
        }
        boolean exact = true;
        for (var input : task.inputs) {
            if (input.getPossibleInputs().length == 0) continue;
            long need = input.getMultiplier();
            var first = input.getPossibleInputs()[0].what();
            var options = candidates(input);
            for (int candidateIndex = 0; candidateIndex < options.size(); candidateIndex++) {
                GenericStack candidate = options.get(candidateIndex);
                long per = candidate.amount();
                // available leaves out what this craft already took for earlier inputs and the
                // pattern's seed reservation.
                long available = this.inventory.getLong(candidate.what()) - keys.getLong(candidate.what())
                        - this.seeds.reserved(pattern, candidate.what());
                // Example: multiplier 4, candidate amount 2 and 5 available give 2 templates
                // taking 4. The other 2 templates must come from later candidates, which makes the
                // take inexact.
                long templates = Math.min(Math.max(0, available) / per, need);
                if (templates <= 0) continue;
                if (!candidate.what().equals(first) || templates < need) exact = false;
                keys.addTo(candidate.what(), templates * per);
                var container = input.getRemainingKey(candidate.what());
                // One container is returned for each template taken from a candidate that leaves
                // one.
                if (container != null) containers.addTo(container, templates);
                need -= templates;
                if (need <= 0) break;
            }
            if (need > 0) return null;
        }
        this.taken.exact = exact;
        return this.taken;
    }


    /**
     * Read-only view for assembler selection. extract only simulates and returns unreserved stock
     * capped at amount, and never below 0. insert is refused. The view is cached per task.
     */
    private ICraftingInventory view(Task task) {
        if (task.view == null) {
            task.view = new ICraftingInventory() {
                @Override
                public void insert(AEKey key, long amount, Actionable mode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public long extract(AEKey key, long amount, Actionable mode) {
                    if (mode != Actionable.SIMULATE) throw new UnsupportedOperationException();
                    return Math.clamp(CraftingCpuReplay.this.inventory.getLong(key)
                            - CraftingCpuReplay.this.seeds.reserved(task.pattern, key), 0L, amount);
                }

                @Override
                public Iterable<AEKey> findFuzzyTemplates(AEKey key) {
                    // Fuzzy templates are the known keys that share the key's primary key.
                    var group = CraftingCpuReplay.this.keysByGroup.get(key.getPrimaryKey());
                    return group == null ? List.of() : group;
                }
            };
        }
        return task.view;
    }


    /**
     * Estimates per key what the unfinished tasks lack for their next craft. Assembler tasks with
     * a simulation report the unmet part of the chosen grid; with no choice they fall through to
     * the plain estimate. Plain inputs claim candidates greedily, ignoring seed reservations.
     */
    private KeyCounter shortages() {
        KeyCounter result = new KeyCounter();
        AEKey2LongMap claimed = this.takenKeys;
        for (int i = 0; i < this.tasks.size(); i++) {
            Task task = this.tasks.get(i);
            if (task.remaining <= 0) continue;
            if (task.assemblerSimulation != null) {
                CraftingAssemblerSimulation.Result choice = task.assemblerSimulation.select(view(task), true);
                if (choice != null) {
                    KeyCounterOps.forEach(choice.consumed(), (key, amount) -> {
                        long shortage = amount - view(task).extract(key, amount, Actionable.SIMULATE);
                        if (shortage > 0) KeyAmounts.addTo(result, key, shortage);
                    });
                    continue;
                }
            }
            // Claims reset per task, so two tasks needing the same stock each see all of it.
            claimed.clear();
            for (var input : task.inputs) {
                var possible = input.getPossibleInputs();
                if (possible.length == 0) continue;
                long need = input.getMultiplier();
                var options = candidates(input);
                for (int candidateIndex = 0; candidateIndex < options.size(); candidateIndex++) {
                    GenericStack candidate = options.get(candidateIndex);
                    long available = this.inventory.getLong(candidate.what()) - claimed.getLong(candidate.what());
                    long templates = Math.min(Math.max(0, available) / candidate.amount(), need);
                    if (templates > 0) {
                        claimed.addTo(candidate.what(), templates * candidate.amount());
                        need -= templates;
                    }
                    if (need <= 0) break;
                }
                // Any unmet need is reported in units of the first option: 2 missing templates of
                // 3 report 6.
                if (need > 0) KeyAmounts.addTo(result, possible[0].what(),
                        KeyAmounts.multiply(possible[0].what(), need, possible[0].amount()));
            }
        }
        return result;
    }

    /**
     * Lists an input's options: each encoded stack, followed by other keys in its primary-key
     * group that the input accepts, at the same amount. This order sets the preference in takeOnce
     * and shortages. The list is cached until index adds a key.
     */
    private ObjectArrayList<GenericStack> candidates(IPatternDetails.IInput input) {
        var result = this.candidates.get(input);
        if (result == null) {
            var list = new ObjectArrayList<GenericStack>(input.getPossibleInputs().length);
            for (GenericStack possible : input.getPossibleInputs()) {
                list.add(possible);
                var group = this.keysByGroup.get(possible.what().getPrimaryKey());
                if (group != null) {
                    for (int keyIndex = 0; keyIndex < group.size(); keyIndex++) {
                        var key = group.get(keyIndex);
                        if (!key.equals(possible.what()) && input.isValid(key, this.level)) {
                            list.add(new GenericStack(key, possible.amount()));
                        }
                    }
                }
            }
            result = list;
            this.candidates.put(input, result);
        }
        return result;
    }

    /**
     * Result of takeOnce: keys to take, containers to return, and whether the take matched the
     * encoded inputs. One instance per replay wraps the scratch maps.
     */
    private static final class Taken {
        final AEKey2LongMap keys;
        final AEKey2LongMap containers;
        boolean exact;

        Taken(AEKey2LongMap keys, AEKey2LongMap containers) {
            this.keys = keys;
            this.containers = containers;
        }
    }

    /**
     * Progress of one pattern: the crafts left, the planned total, and tracking and simulation
     * state created on demand.
     */
    private static final class Task {
        final IPatternDetails pattern;
        final IPatternDetails.IInput[] inputs;
        final List<GenericStack> outputs;
        long remaining;
        final long total;
        /**
         * Null until the first inexact take or assembler batch. After that it holds every input
         * actually consumed.
         */
        KeyCounter consumed;
        /**
         * Containers returned by the latest single craft, which repeatRemainders multiplies.
         */
        KeyCounter lastReturns;
        CraftingAssemblerSimulation assemblerSimulation;
        CraftingAssemblerSimulation.Result lastAssemblerResult;
        CraftingAssemblerSimulation.Result previousAssemblerResult;
        ICraftingInventory view;

        Task(IPatternDetails pattern, long remaining) {
            this.pattern = pattern;
            this.inputs = pattern.getInputs();
            List<GenericStack> outputs = pattern.getOutputs();
            // Outputs are read by index in hot loops, so a list without random access is copied.
            this.outputs = outputs instanceof RandomAccess ? outputs : new ObjectArrayList<>(outputs);
            this.remaining = remaining;
            this.total = remaining;
        }
    }
}
