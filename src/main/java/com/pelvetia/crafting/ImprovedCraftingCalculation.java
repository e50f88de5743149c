/*
 * Plans a crafting job for a grid. calculate captures stock, the planning snapshot, extra patterns
 * and the memo cache through runOnMainThread, takes a cached graph or builds one, and hands off to
 * run. run plans, builds a CraftingPlan, repairs it, checks it against native recipes and records
 * timings. plan uses the graph planner when it is on and can plan the request; otherwise the tree
 * planner uses CraftingTreeNode and CraftingTreeProcess, which call back into producers, canEmit,
 * visit, weigh and one shared Simulation. replay rebuilds an instance from a replay context
 * without pauser or memo, so replayDisplay can plan again for the display.
 */
package com.pelvetia.crafting;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.crafting.inv.ICraftingInventory;

import com.pelvetia.Config;
import com.pelvetia.crafting.CraftingMetadataReplayContext.CompatibilityFlags;
import com.pelvetia.crafting.graph.CraftingGraph;
import com.pelvetia.crafting.graph.CraftingGraphDisplaySnapshot;
import com.pelvetia.crafting.inv.NetworkCraftingSimulationState;

import com.google.common.cache.Cache;
import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's crafting calculation in place of the host's: captures the grid's stock and patterns,
 * plans with the graph or the tree planner, then repairs the plan until a crafting CPU can run
 * it. A replay plans again from the captured state alone, to build the display.
 */
public final class ImprovedCraftingCalculation {
    /**
     * The host calculation's pause check, which hands control back when its time slice is used.
     */
    @FunctionalInterface
    public interface Pauser {
        void handlePausing() throws InterruptedException;
    }

    private final Level level;
    private final GenericStack output;
    private final CalculationStrategy strategy;
    private final NetworkCraftingSimulationState network;
    private final CraftingPlanningSnapshot snapshot;
    private final List<IPatternDetails> additionalPatterns;
    private final List<ICraftingProvider> temporaryProviders;
    /**
     * Held as an IdentityHashMap copy, so patterns are matched by identity and flags() can add
     * entries even when the given map is immutable, as the Map.of() from calculate is.
     */
    private final Map<IPatternDetails, CompatibilityFlags> flags;
    private final long reserveAmount;
    private final boolean graphOptimizationEnabled;
    /**
     * The pattern fixed for each key. plan hands this same map to its Simulation, and replay fills
     * it from the context, so a replayed tree plan reuses each key's earlier pattern.
     */
    private final Map<AEKey, IPatternDetails> choices;
    @Nullable
    private final Pauser pauser;
    @Nullable
    private final Cache<Object, Object> memo;
    /**
     * Read once per instance; handlePausing yields on every pausingInterval-th call.
     */
    private final int pausingInterval = Config.CRAFTING_CALCULATION_PAUSING_INTERVAL.get();
    private final CraftingEventSimulation events = new CraftingEventSimulation();
    /**
     * One assembler simulation per pattern, built on first use and kept for this calculation; all
     * of them share the events field.
     */
    private final Map<IPatternDetails, CraftingAssemblerSimulation> assemblerSimulations = new ConcurrentHashMap<>();
    private final CraftingAttemptMetrics metrics = new CraftingAttemptMetrics();
    /**
     * Empty until run stores the planned reserves here, before the plan is repaired.
     */
    private KeyCounter recursiveReserveTargets = new KeyCounter();
    /**
     * iterations counts handlePausing calls, while nodes counts only visit calls, one per tree
     * node requested.
     */
    private long iterations;
    private long nodes;
    /**
     * Set by weigh when any key had more than one candidate pattern, and never cleared.
     */
    private boolean multiplePaths;

    private ImprovedCraftingCalculation(Level level, GenericStack output, CalculationStrategy strategy,
            NetworkCraftingSimulationState network, CraftingPlanningSnapshot snapshot,
            List<IPatternDetails> additionalPatterns, List<ICraftingProvider> temporaryProviders,
            Map<IPatternDetails, CompatibilityFlags> flags, long reserveAmount, boolean graphOptimizationEnabled,
            Map<AEKey, IPatternDetails> choices, @Nullable Pauser pauser, @Nullable Cache<Object, Object> memo) {
        this.level = level;
        this.output = output;
        this.strategy = strategy;
        this.network = network;
        this.snapshot = snapshot;
        this.additionalPatterns = additionalPatterns;
        this.temporaryProviders = temporaryProviders;
        this.flags = new IdentityHashMap<>(flags);
        this.reserveAmount = reserveAmount;
        this.graphOptimizationEnabled = graphOptimizationEnabled;
        this.choices = choices;
        this.pauser = pauser;
        this.memo = memo;
    }

    /**
     * Runs on the host calculation's thread; callbacks hand grid reads and recipe work to the
     * thread that waits on that calculation.
     */
    public static CraftingPlan calculate(CraftingRecipeCallbacks callbacks, Level level, IGrid grid,
            ICraftingSimulationRequester requester, GenericStack output, CalculationStrategy strategy, Pauser pauser)
            throws InterruptedException {
        // startedAt is taken inside compute, so the capture stage also counts the hop to the main
        // thread.
        return callbacks.compute(() -> {
            long startedAt = System.nanoTime();
            // Chosen per calculation from config; DISABLED ignores start, stage, count and finish,
            // and reports false from isEnabled.
            CraftingPerformanceListener listener = Config.PERFORMANCE_METRICS_ENABLED.get()
                    ? new LoggingCraftingPerformanceListener() : CraftingPerformanceListener.DISABLED;
            listener.start(output.what(), output.amount());
            var state = CraftingServiceExtensionRegistry.state(grid);
            var calculation = runOnMainThread(() -> {
                var service = grid.getCraftingService();
                // A crafting service without the introspection mixin is planned against
                // CraftingPlanningSnapshot.EMPTY.
                var snapshot = service instanceof CraftingServiceIntrospection introspection
                        ? introspection.pelvetia$getPlanningSnapshot() : CraftingPlanningSnapshot.EMPTY;
                // The returned cache becomes the producers memo; it is prepared against both the
                // service's and the compatibility registry's revisions.
                var memo = state.prepareForPlanning(CraftingServiceRevision.current(service),
                        CraftingCompatibilityRegistry.revision());
                var additionalPatterns = CraftingCompatibilityRegistry.additionalPatterns(requester);
                NetworkCraftingSimulationState network;
                // The grid's cached graph knows only the grid's patterns, so only then may it narrow
                // the stock.
                if (additionalPatterns.isEmpty()) {
                    // begin is called only without extra patterns, but clear runs in finally on
                    // every path, so no narrowing context survives into a later capture, even if
                    // the stock capture throws.
                    CraftingCalculationSnapshotContext.begin(grid, output.what());
                }
                try {
                    network = new NetworkCraftingSimulationState(grid.getStorageService());
                    // Reads usedSubset before the finally clears the context, counting 1 when
                    // stock was narrowed to the graph and 0 otherwise.
                    listener.count("stock narrowed to the graph",
                            CraftingCalculationSnapshotContext.usedSubset() ? 1 : 0);
                } finally {
                    CraftingCalculationSnapshotContext.clear();
                }
                // Starts with no compatibility flags and an empty choices map; the map is filled
                // during planning.
                return new ImprovedCraftingCalculation(level, output, strategy, network, snapshot, additionalPatterns,
                        CraftingCompatibilityRegistry.additionalProviders(requester), Map.of(),
                        state.recursiveIngredientReserveAmount(), Config.GRAPH_OPTIMIZATION_ENABLED.get(),
                        new LinkedHashMap<>(), pauser, memo);
            });
            // As with narrowing, a cached graph is used only without extra patterns; a lease with
            // a null graph still leads to a freshly built one.
            var lease = calculation.additionalPatterns.isEmpty() ? state.takeCachedGraph(output.what()) : null;
            var graph = lease != null && lease.graph() != null ? lease.graph() : calculation.graph();
            // The capture stage includes building the graph when none was cached.
            listener.stage("capture", System.nanoTime() - startedAt);
            try {
                return calculation.run(listener, startedAt, graph);
            } finally {
                // Runs in finally, so the lease goes back to the cache even when run throws,
                // carrying whichever graph was used.
                if (lease != null) {
                    state.putCachedGraph(output.what(), lease, graph);
                }
            }
        });
    }

    /**
     * Builds the calculation again from the captured state, with the pattern chosen for each key.
     */
    static ImprovedCraftingCalculation replay(CraftingMetadataReplayContext context) {
        // The output amount is the calculated amount. With pauser and memo null, handlePausing
        // never yields, and producers is recomputed on every call.
        return new ImprovedCraftingCalculation(context.level(),
                new GenericStack(context.output().what(), context.calculatedAmount()), context.strategy(),
                context.networkInventory(), context.planningSnapshot(), context.additionalPatterns(),
                context.temporaryProviders(), context.compatibilityFlags(), context.recursiveIngredientReserveAmount(),
                context.graphOptimizationEnabled(), new LinkedHashMap<>(context.choices()), null, null);
    }

    private CraftingPlan run(CraftingPerformanceListener listener, long startedAt, CraftingGraph graph)
            throws InterruptedException {
        long stageAt = System.nanoTime();
        Simulation planned = plan(graph);
        // From here recursiveReserveTargets() returns the planned reserves to the capture and
        // repair steps.
        recursiveReserveTargets = planned.reserves;
        long crafted = CraftingPlan.getFinalOutputCrafted(output.what(), planned.times);
        // The surplus is floored at zero: crafting 12 for a request of 10 passes 2, and crafting
        // less than requested passes 0.
        CraftingPlan unrepaired = new CraftingPlan(output, bytes(planned.times), !planned.missing.isEmpty(),
                multiplePaths, planned.taken, planned.emitted, planned.missing, Math.max(0L, crafted - output.amount()),
                planned.times, planned.root, temporaryProviders, replayContext(planned), metrics);
        // A null root means the graph planner produced the plan, so the stage is named after it.
        listener.stage(planned.root == null ? "graph plan" : "tree plan", System.nanoTime() - stageAt);
        stageAt = System.nanoTime();
        unrepaired.captureReserveTargets(this);
        // repair may return another plan object; the identity check below depends on that.
        CraftingPlan plan = CraftingPlanCompactor.repair(unrepaired, this);
        if (CraftingCpuReplay.validatesNativeRecipes(plan, this)) {
            plan.markExecutionValidated();
        }
        plan.normalizeFinalOutputLedger(this);
        // A graph plan the repair kept is shown as its graph, replayed from the context.
        if (planned.root != null || plan != unrepaired) {
            plan.useActualAllocationsForDisplay(this);
        }
        listener.stage("repair", System.nanoTime() - stageAt);
        // The counts are read only when the listener measures anything.
        if (listener.isEnabled()) {
            listener.count("patterns", plan.patternTimes().size());
            listener.count("missing keys", plan.missingItems().size());
        }
        long total = System.nanoTime() - startedAt;
        // Total time runs from startedAt, so it covers capture, planning and repair.
        metrics.recordCalculation(total);
        listener.finish(total, this);
        return plan;
    }

    /**
     * The graph and SCC planner when it is on and the graph can plan the request, else the tree
     * planner.
     */
    private Simulation plan(CraftingGraph graph) throws InterruptedException {
        // The simulation shares the calculation's choices map, so tree picks made without a trial
        // copy land there directly.
        var simulation = new Simulation(network, choices);
        if (graphOptimizationEnabled && !graph.requiresLegacyFallback()) {
            var stock = new KeyCounter();
            // The graph planner sees only the graph's snapshot keys, each with its current network
            // amount.
            graph.getSnapshotKeys().forEach(key -> stock.add(key, network.get(key)));
            var result = graph.plan(output.amount(), stock, reserveAmount, this::handlePausing);
            // The graph result replaces every counter, and root stays null, which marks a graph
            // plan to run, replayContext and replayDisplay.
            simulation.taken = result.used();
            simulation.emitted = result.emitted();
            simulation.missing = result.missing();
            simulation.reserves = result.reserveTargets();
            simulation.times = result.patternTimes();
            simulation.choices = result.choices();
            simulation.display = result.display();
            return simulation;
        }
        // Marked as the request, so the root takes none of its own key from stock.
        simulation.root = new CraftingTreeNode(output.what(), output.amount(), true);
        simulation.root.request(this, simulation, new HashSet<>());
        return simulation;
    }

    /**
     * The graph of the grid's and the request's patterns for the output; it does not depend on
     * stock.
     */
    private CraftingGraph graph() {
        // Assembler patterns enter the graph only when their simulation has a fixed result without
        // remainders; all other patterns always enter.
        return new CraftingGraph(output.what(), this::producers, this::canEmit,
                pattern -> !(pattern instanceof IMolecularAssemblerSupportedPattern assembler)
                        || assemblerSimulation(assembler).hasFixedResultWithoutRemainders());
    }

    /**
     * A fresh planner state that starts from what the plan already takes from the network and
     * emits.
     */
    Simulation simulationAfter(CraftingPlan plan) {
        // A fresh choices map lets stock conversion pick patterns again, while taken and emitted
        // start from the plan's used and emitted items.
        var simulation = new Simulation(network, new LinkedHashMap<>());
        simulation.taken.addAll(plan.usedItems());
        simulation.emitted.addAll(plan.emittedItems());
        return simulation;
    }

    private CraftingMetadataReplayContext replayContext(Simulation planned) {
        // Computes flags for every pattern the plan runs, so the context carries all of them.
        for (IPatternDetails pattern : planned.times.keySet()) {
            flags(pattern);
        }
        // Only the graph planner plans greedily.
        return new CraftingMetadataReplayContext(level, output, strategy, network, snapshot, additionalPatterns,
                temporaryProviders, flags, reserveAmount, graphOptimizationEnabled, output.amount(),
                planned.root == null, planned.choices);
    }

    /**
     * One byte per craft plus each input's first option per craft, as CraftingPlan.withContents
     * adds them for extra crafts.
     */
    private static long bytes(Object2LongMap<IPatternDetails> times) {
        // Summed as a double and rounded up once at the end. Example: 10 crafts of a pattern whose
        // only input's first option is 1 with multiplier 1, at 8 per byte, give 10 + 10·1·1/8·8 =
        // 20.
        double bytes = 0;
        for (Object2LongMap.Entry<IPatternDetails> entry : times.object2LongEntrySet()) {
            bytes += entry.getLongValue();
            for (IPatternDetails.IInput input : entry.getKey().getInputs()) {
                // An input with no options adds nothing beyond the craft's own byte.
                if (input.getPossibleInputs().length != 0) {
                    GenericStack option = input.getPossibleInputs()[0];
                    bytes += (double) entry.getLongValue() * option.amount() * input.getMultiplier()
                            / option.what().getType().getAmountPerByte() * 8;
                }
            }
        }
        return (long) Math.ceil(bytes);
    }

    /**
     * Plans from the replayed state; the graph or the tree of that plan is the display.
     */
    @Nullable
    CraftingGraphDisplaySnapshot.Builder replayDisplay() throws InterruptedException {
        // Builds a new graph instead of using the grid's cache, and plans inside fresh callbacks
        // for this level.
        Simulation planned = new CraftingRecipeCallbacks(level).compute(() -> plan(graph()));
        return planned.root == null ? planned.display : CraftingGraphDisplaySnapshot.fromTree(planned.root.toDisplay());
    }

    /**
     * The key's producers in the order they are tried: the requester's and extensions' patterns,
     * then the network's. Only patterns that make more of the key than they take count.
     */
    @SuppressWarnings("unchecked")
    List<IPatternDetails> producers(AEKey what) {
        // Only the network part is memoized; the extra patterns depend on the requester and are
        // filtered on every call.
        Object fromNetwork = memo == null ? null : memo.getIfPresent(new Producers(what));
        if (fromNetwork == null) {
            fromNetwork = gaining(what, snapshot.getCraftingFor(what));
            if (memo != null) {
                memo.put(new Producers(what), fromNetwork);
            }
        }
        if (additionalPatterns.isEmpty()) {
            return (List<IPatternDetails>) fromNetwork;
        }
        // The linked set keeps extra patterns first and drops network duplicates, so each pattern
        // is tried once, in this order.
        var producers = new ObjectLinkedOpenHashSet<>(gaining(what, additionalPatterns));
        producers.addAll((List<IPatternDetails>) fromNetwork);
        return List.copyOf(producers);
    }

    private static List<IPatternDetails> gaining(AEKey what, Collection<IPatternDetails> patterns) {
        // Counts only each input's first option. Making 2 X while taking 1 X gains 1 and is kept;
        // making 1 X while taking 1 X gains 0 and is dropped.
        return patterns.stream().filter(pattern -> {
            long gain = 0;
            for (GenericStack output : pattern.getOutputs()) {
                gain += output.what().equals(what) ? output.amount() : 0;
            }
            for (IPatternDetails.IInput input : pattern.getInputs()) {
                GenericStack[] options = input.getPossibleInputs();
                if (options.length != 0 && options[0].what().equals(what)) {
                    gain -= options[0].amount() * input.getMultiplier();
                }
            }
            return gain > 0;
        }).toList();
    }

    boolean canEmit(AEKey what) {
        return snapshot.canEmitFor(what);
    }

    void weigh(int candidates) {
        multiplePaths |= candidates > 1;
    }

    void visit() throws InterruptedException {
        nodes++;
        handlePausing();
    }

    long reserveAmount() {
        return reserveAmount;
    }

    long nodes() {
        return nodes;
    }

    static boolean isCalculationThread() {
        return CraftingRecipeCallbacks.isActive();
    }

    static <T> T runOnMainThread(Supplier<T> action) {
        return CraftingRecipeCallbacks.run(action);
    }

    Level getLevel() {
        return level;
    }

    void handlePausing() throws InterruptedException {
        // Yields on every pausingInterval-th call when a pauser exists, for example calls 100, 200
        // and so on for an interval of 100. Interruption is checked on every call, and
        // Thread.interrupted clears the flag before throwing.
        if (++iterations % pausingInterval == 0 && pauser != null) {
            pauser.handlePausing();
        }
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    CraftingAssemblerSimulation assemblerSimulation(IMolecularAssemblerSupportedPattern pattern) {
        return assemblerSimulations.computeIfAbsent(pattern,
                ignored -> new CraftingAssemblerSimulation(pattern, level, events));
    }

    /**
     * The union of producers for every missing key, each pattern once, in first-seen order.
     */
    Collection<IPatternDetails> getMissingProducers(KeyCounter missing) {
        var producers = new ObjectLinkedOpenHashSet<IPatternDetails>();
        for (var entry : missing) {
            producers.addAll(producers(entry.getKey()));
        }
        return producers;
    }

    long getNetworkAmount(AEKey key) {
        return network.get(key);
    }

    KeyCounter recursiveReserveTargets() {
        return recursiveReserveTargets;
    }

    boolean isPseudo(IPatternDetails pattern) {
        return flags(pattern).pseudo();
    }

    private CompatibilityFlags flags(IPatternDetails pattern) {
        // Computed once per pattern identity and then kept, so later calls and the replay context
        // see the same flags.
        return flags.computeIfAbsent(pattern, ignored -> new CompatibilityFlags(
                CraftingCompatibilityRegistry.isPseudo(pattern), CraftingCompatibilityRegistry.isFinalOutputPseudo(pattern)));
    }

    Function<IPatternDetails, CraftingTreeProcess.MachineInfo> frozenMachineInfo() {
        return snapshot::getMachineInfo;
    }

    CraftingTreeProcess.MachineInfo getMachineInfo(IPatternDetails pattern) {
        return snapshot.getMachineInfo(pattern);
    }

    /**
     * Memoization key of a key's network producers; they depend on the patterns only, whose
     * revision clears the cache.
     */
    private record Producers(AEKey what) {
    }

    /**
     * The planner's state: what it took from the network, what crafts made and is not yet taken,
     * and the plan's contents. A copy lets the tree planner try a pattern and drop it.
     */
    static final class Simulation implements ICraftingInventory {
        /**
         * Shared with every copy; only the counters below are per simulation.
         */
        private final NetworkCraftingSimulationState network;
        KeyCounter taken = new KeyCounter();
        KeyCounter produced = new KeyCounter();
        KeyCounter emitted = new KeyCounter();
        KeyCounter missing = new KeyCounter();
        KeyCounter reserves = new KeyCounter();
        Object2LongLinkedOpenHashMap<IPatternDetails> times = new Object2LongLinkedOpenHashMap<>();
        Map<AEKey, IPatternDetails> choices;
        /**
         * The running sum of all missing amounts, saturating at Long.MAX_VALUE. The tree planner
         * compares it before and after a trial to tell whether a pattern left anything missing.
         */
        long missingTotal;
        @Nullable
        CraftingTreeNode root;
        @Nullable
        CraftingGraphDisplaySnapshot.Builder display;

        Simulation(NetworkCraftingSimulationState network, Map<AEKey, IPatternDetails> choices) {
            this.network = network;
            this.choices = choices;
        }

        long available(AEKey key) {
            // Crafted output plus network stock not yet taken, saturating on overflow: produced 3,
            // network 10, taken 4 give 9.
            return LongMath.saturatedAdd(produced.get(key), network.get(key) - taken.get(key));
        }

        /**
         * Only simulates extraction, for an assembler's grid choice.
         */
        @Override
        public long extract(AEKey key, long amount, Actionable mode) {
            if (mode != Actionable.SIMULATE) {
                throw new UnsupportedOperationException();
            }
            // Never more than asked and never below zero, even when available is negative.
            return Math.clamp(available(key), 0L, amount);
        }

        @Override
        public void insert(AEKey key, long amount, Actionable mode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterable<AEKey> findFuzzyTemplates(AEKey key) {
            var keys = new ObjectLinkedOpenHashSet<AEKey>();
            network.findFuzzy(key).forEach(keys::add);
            produced.findFuzzy(key, FuzzyMode.IGNORE_ALL).forEach(entry -> keys.add(entry.getKey()));
            // Gathers candidates from network stock and crafted output, then keeps only those with
            // something available.
            keys.removeIf(candidate -> available(candidate) <= 0);
            return keys;
        }

        /**
         * Takes what crafts made first, then network stock; returns how much it got.
         */
        long extract(AEKey key, long amount) {
            // Example: produced 3, network 10, taken 4, asked 8. That gives 3 from produced and
            // min(6, 5) = 5 from the network, returning 8, with taken rising to 9 and produced
            // falling to 0.
            long fromProduced = Math.clamp(produced.get(key), 0L, amount);
            long fromNetwork = Math.clamp(network.get(key) - taken.get(key), 0L, amount - fromProduced);
            produce(key, -fromProduced);
            if (fromNetwork > 0) {
                KeyAmounts.addTo(taken, key, fromNetwork);
            }
            return fromProduced + fromNetwork;
        }

        void produce(AEKey key, long amount) {
            // Zero is skipped, so no empty entry is added.
            if (amount != 0) {
                KeyAmounts.addTo(produced, key, amount);
            }
        }

        void emit(AEKey key, long amount) {
            KeyAmounts.addTo(emitted, key, amount);
        }

        void miss(AEKey key, long amount) {
            // Zero or negative amounts are ignored, so takeSeed may pass 0 safely.
            if (amount > 0) {
                KeyAmounts.addTo(missing, key, amount);
                missingTotal = LongMath.saturatedAdd(missingTotal, amount);
            }
        }

        void reserve(AEKey key, long amount) {
            if (amount > 0) {
                // set replaces any earlier reserve for the key rather than adding to it.
                reserves.set(key, amount);
            }
        }

        Simulation copy() {
            // Counters and choices are independent copies, and the network is shared; root and
            // display are not copied.
            var copy = new Simulation(network, new LinkedHashMap<>(choices));
            copy.taken.addAll(taken);
            copy.produced.addAll(produced);
            copy.emitted.addAll(emitted);
            copy.missing.addAll(missing);
            copy.reserves.addAll(reserves);
            copy.times.putAll(times);
            copy.missingTotal = missingTotal;
            return copy;
        }

        void adopt(Simulation other) {
            // Takes the other simulation's objects by reference, so the adopted trial must not
            // change afterwards; adopting itself, as with a single candidate, changes nothing.
            if (other != this) {
                taken = other.taken;
                produced = other.produced;
                emitted = other.emitted;
                missing = other.missing;
                reserves = other.reserves;
                times = other.times;
                choices = other.choices;
                missingTotal = other.missingTotal;
            }
        }
    }
}
