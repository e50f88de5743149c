/*
 * Produces a plan's display metadata off the calling thread. requestMetadata starts at most one
 * materialization per instance on a shared single-thread executor and caches the resulting future.
 * The graph comes from one of three payloads: a repaired-snapshot supplier built by repaired from
 * the plan's patterns, allocations and missing items; a legacy builder; or a replay context that
 * reruns the calculation. The payload fields are cleared after the task runs or is rejected, so
 * each instance materializes at most once and keeps returning the same future.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

import com.pelvetia.crafting.graph.CraftingGraphDisplaySnapshot;
import com.pelvetia.crafting.graph.LocalDisplayFragment;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Display state of a plan. The payload is released once the metadata has been materialized.
 */
public final class CraftingPlanDisplay {
    /**
     * Creates a display that reconstructs the graph from the plan instead of replaying the
     * calculation. Pseudo patterns and machine info are captured now, but the plan's counters and
     * allocations are read only when the supplier runs.
     */
    static CraftingPlanDisplay repaired(
            CraftingPlan plan, ImprovedCraftingCalculation calculation, CraftingAttemptMetrics attemptMetrics
    ) {
        CraftingPlanDisplay display = new CraftingPlanDisplay(null, attemptMetrics);
        // Freeze machine info now; the snapshot is built later on the metadata thread.
        Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machineInfo = calculation.frozenMachineInfo();
        Set<IPatternDetails> pseudoPatterns = plan.patternTimes().keySet().stream()
                .filter(calculation::isPseudo)
                .collect(Collectors.toUnmodifiableSet());
        display.repairedSnapshot = () -> {
            // Work on a copy of the missing items so the plan is not mutated.
            KeyCounter remaining = new KeyCounter();
            remaining.addAll(plan.missingItems());
            List<LocalDisplayFragment.Process> processes = new ArrayList<>();
            for (Object2LongMap.Entry<IPatternDetails> entry : plan.patternTimes().object2LongEntrySet()) {
                IPatternDetails pattern = entry.getKey();
                // Recorded allocations take priority. Without them, each input is estimated from
                // its first option as amount times multiplier times runs; for example, 2 per
                // option, multiplier 3 and 4 runs give 24.
                KeyCounter used = plan.inputAllocations().get(pattern);
                if (used == null) {
                    used = new KeyCounter();
                    for (IPatternDetails.IInput input : pattern.getInputs()) {
                        var possibilities = input.getPossibleInputs();
                        if (possibilities.length == 0) {
                            continue;
                        }
                        AEKey key = possibilities[0].what();
                        KeyAmounts.addTo(used, key,
                                KeyAmounts.multiply(key, possibilities[0].amount(),
                                KeyAmounts.multiply(key, input.getMultiplier(), entry.getLongValue())));
                    }
                }
                List<LocalDisplayFragment> inputs = new ArrayList<>();
                for (var input : used) {
                    // Pseudo patterns show the allocated amount as recorded; other patterns go
                    // through displayInputAmount.
                    long amount = pseudoPatterns.contains(pattern) ? input.getLongValue()
                            : displayInputAmount(pattern, input.getKey(), input.getLongValue(), entry.getLongValue());
                    // Missing items are charged to inputs greedily in iteration order, each input
                    // taking at most what is still unassigned. For example, 5 missing, split over
                    // inputs needing 3 and then 4, charges 3 and then 2.
                    long available = Math.min(amount, remaining.get(input.getKey()));
                    remaining.remove(input.getKey(), available);
                    inputs.add(new LocalDisplayFragment(input.getKey(), amount, available, List.of()));
                }
                processes.add(new LocalDisplayFragment.Process(
                        entry.getLongValue(), pattern, List.of(), Map.of(), inputs));
            }
            List<LocalDisplayFragment> missing = new ArrayList<>();
            // Missing items not charged to any input, except the final output, are collected under
            // an extra process with one run and no pattern.
            for (var entry : remaining) {
                if (entry.getLongValue() > 0L && !entry.getKey().equals(plan.finalOutput().what())) {
                    missing.add(new LocalDisplayFragment(entry.getKey(), entry.getLongValue(),
                            entry.getLongValue(), List.of()));
                }
            }
            if (!missing.isEmpty()) {
                processes.add(new LocalDisplayFragment.Process(1L, null, List.of(), Map.of(), missing));
            }
            // The root carries the requested output together with whatever part of it is still
            // counted as missing.
            LocalDisplayFragment root = new LocalDisplayFragment(plan.finalOutput().what(), plan.finalOutput().amount(),
                    remaining.get(plan.finalOutput().what()), processes);
            return CraftingGraphDisplaySnapshot.fromTree(root).buildSource(machineInfo).materialize();
        };
        return display;
    }

    /**
     * When some of an input comes back after each run, the input is counted in full only for the
     * first run, not multiplied across all runs.
     */
    private static long displayInputAmount(IPatternDetails pattern, AEKey key, long consumed, long times) {
        // Molecular assembler patterns always show the consumed amount.
        if (pattern instanceof IMolecularAssemblerSupportedPattern) {
            return consumed;
        }
        IPatternDetails.IInput precise = null;
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            for (GenericStack option : input.getPossibleInputs()) {
                if (option.what().equals(key)) {
                    // Ambiguous inputs keep the consumed amount.
                    if (input.getPossibleInputs().length != 1 || precise != null) {
                        return consumed;
                    }
                    precise = input;
                }
            }
        }
        // A key that no input lists also keeps the consumed amount.
        if (precise == null) {
            return consumed;
        }
        long returned = 0;
        for (GenericStack output : pattern.getOutputs()) {
            if (output.what().equals(key)) {
                returned = KeyAmounts.add(key, returned, output.amount());
            }
        }
        // A remaining key equal to the input key means the input itself is left over, which adds
        // one unit per multiplier to the returned amount.
        if (key.equals(precise.getRemainingKey(key))) {
            returned = KeyAmounts.add(key, returned, precise.getMultiplier());
        }
        if (returned == 0L) {
            return consumed;
        }
        // The first run needs the full input; each later run needs only the net loss. Example:
        // option amount 4, multiplier 1, 3 returned by outputs and 5 runs give 4 + (4-3)*4 = 8.
        long first = KeyAmounts.multiply(key, precise.getPossibleInputs()[0].amount(), precise.getMultiplier());
        return KeyAmounts.add(key, first,
                KeyAmounts.multiply(key, Math.max(0L, first - returned), times - 1L));
    }

    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * One daemon worker with a queue of 8. When both are full, AbortPolicy throws
     * RejectedExecutionException, which requestMetadata catches.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            30,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8),
            task -> {
                Thread thread = new Thread(task, "AE2 CPI plan metadata " + THREAD_IDS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Nullable private CraftingMetadataReplayContext replayContext;
    @Nullable private Supplier<CraftingGraphDisplaySnapshot> repairedSnapshot;
    @Nullable private CraftingGraphDisplaySnapshot.Builder legacyBuilder;
    private final CraftingAttemptMetrics attemptMetrics;
    /**
     * Holds the single future for this instance; compareAndSet sets it only once.
     */
    private final AtomicReference<CompletableFuture<CraftingPlanMetadata>> metadata = new AtomicReference<>();

    public CraftingPlanDisplay(
            @Nullable CraftingMetadataReplayContext replayContext, CraftingAttemptMetrics attemptMetrics
    ) {
        this.replayContext = replayContext;
        this.legacyBuilder = null;
        this.attemptMetrics = attemptMetrics;
    }

    public CraftingPlanDisplay(
            @Nullable CraftingGraphDisplaySnapshot.Builder legacyBuilder,
            CraftingAttemptMetrics attemptMetrics,
            @Nullable ImprovedCraftingCalculation ignored
    ) {
        this.replayContext = null;
        this.legacyBuilder = legacyBuilder;
        this.attemptMetrics = attemptMetrics;
    }

    public CompletableFuture<CraftingPlanMetadata> requestMetadata() {
        CompletableFuture<CraftingPlanMetadata> existing = metadata.get();
        if (existing != null) {
            return existing;
        }
        CompletableFuture<CraftingPlanMetadata> future = new CompletableFuture<>();
        // Another caller won the race, so its future is returned and only one task runs.
        if (!metadata.compareAndSet(null, future)) {
            return metadata.get();
        }
        try {
            EXECUTOR.execute(() -> materialize(future));
        } catch (RuntimeException failure) {
            // The task was rejected, so release the payload it would have used.
            replayContext = null;
            repairedSnapshot = null;
            legacyBuilder = null;
            future.completeExceptionally(failure);
        }
        return future;
    }

    /**
     * Elapsed time is recorded on both success and failure.
     */
    private void materialize(CompletableFuture<CraftingPlanMetadata> future) {
        long startedAt = System.nanoTime();
        try {
            CraftingMetadataReplayContext context = replayContext;
            CraftingGraphDisplaySnapshot.Builder legacyBuilder = this.legacyBuilder;
            Optional<CraftingGraphDisplaySnapshot> graph;
            // Order of precedence: repaired snapshot, then an empty graph if there is no payload,
            // then the legacy builder, then replaying the calculation from the context.
            if (repairedSnapshot != null) {
                graph = Optional.of(repairedSnapshot.get());
            } else if (context == null && legacyBuilder == null) {
                graph = Optional.empty();
            } else if (legacyBuilder != null) {
                graph = Optional.of(legacyBuilder.buildSource().materialize());
            } else {
                // Replays the whole calculation on this worker thread. A null builder yields an
                // empty graph instead of a failure.
                ImprovedCraftingCalculation calculation = context.createCalculation();
                CraftingGraphDisplaySnapshot.Builder builder = calculation.replayDisplay();
                if (builder == null) {
                    graph = Optional.empty();
                } else {
                    graph = Optional.of(builder
                            .buildSource(calculation::getMachineInfo)
                            .materialize());
                }
            }
            attemptMetrics.recordDisplayMaterialization(System.nanoTime() - startedAt);
            future.complete(new CraftingPlanMetadata(graph, attemptMetrics.snapshot()));
        } catch (RuntimeException | InterruptedException failure) {
            if (failure instanceof InterruptedException) {
                // Restores the interrupt flag, which is cleared by the time InterruptedException
                // is caught.
                Thread.currentThread().interrupt();
            }
            attemptMetrics.recordDisplayMaterialization(System.nanoTime() - startedAt);
            future.completeExceptionally(failure);
        } finally {
            // Clearing the payload in finally lets it be reclaimed whatever the outcome, while the
            // cached future keeps serving later requests.
            replayContext = null;
            repairedSnapshot = null;
            legacyBuilder = null;
        }
    }
}
