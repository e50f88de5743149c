/*
 * Tests drive the crafting planner through TestWorld's plan requests and check a plan's used,
 * missing and emitted items, its pattern run counts and its recursive reserve targets. They also
 * cover the per-grid memo, compatibility extensions, saved grid data and the metrics log. The
 * plain plan tests take a boolean and set GRAPH_OPTIMIZATION_ENABLED from it, so each runs once
 * with the graph planner off and once with it on. Config values are static and shared, so
 * resetConfig puts back after each test every value a test here may change. assertPlan compares
 * KeyCounters as plain maps and expects simulation() to be true exactly when something is missing.
 */
package com.pelvetia.crafting;

import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.parts.automation.StorageLevelEmitterPart;

import com.pelvetia.Config;
import com.pelvetia.TestWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The planner through the host's request path; the plain plan tests run with the graph planner off and on. */
class CraftingPlannerTest {
    static final AEItemKey LOG = item("log"), PLANK = item("plank"), STICK = item("stick");
    static final AEItemKey SEED = item("seed"), WATER = item("water");

    /**
     * JUnit creates a new test instance for each test method, so every test starts from an empty
     * world.
     */
    final TestWorld w = new TestWorld();

    /**
     * Sets graph planning on, a memo size of 10,000, metrics off and a reserve of 1, which are the
     * values the other tests rely on.
     */
    @AfterEach
    void resetConfig() {
        Config.GRAPH_OPTIMIZATION_ENABLED.set(true);
        Config.MEMOIZATION_CACHE_SIZE.set(10_000);
        Config.PERFORMANCE_METRICS_ENABLED.set(false);
        Config.RECURSIVE_INGREDIENT_RESERVE_AMOUNT.set(1L);
    }

    /**
     * Builds a map from alternating key and amount arguments, so counter(LOG, 2) gives {LOG=2}.
     * The amounts are widened to long so that int literals compare equal to the long values read
     * from a KeyCounter. counter() gives an empty map, meaning nothing is expected.
     */
    static Map<AEKey, Long> counter(Object... keysAndAmounts) {
        var counter = new HashMap<AEKey, Long>();
        for (int i = 0; i < keysAndAmounts.length; i += 2) {
            counter.put((AEKey) keysAndAmounts[i], ((Number) keysAndAmounts[i + 1]).longValue());
        }
        return counter;
    }

    /**
     * Copies a KeyCounter into a HashMap so that assertEquals compares its contents.
     */
    static Map<AEKey, Long> amounts(KeyCounter counter) {
        var amounts = new HashMap<AEKey, Long>();
        counter.forEach(entry -> amounts.put(entry.getKey(), entry.getLongValue()));
        return amounts;
    }

    static void assertPlan(CraftingPlan plan, Map<AEKey, Long> used, Map<AEKey, Long> missing,
            Map<IPatternDetails, Long> times) {
        assertEquals(used, amounts(plan.usedItems()));
        assertEquals(missing, amounts(plan.missingItems()));
        // Map.copyOf lets the plan's pattern counts be compared with the immutable Map.of
        // expectations.
        assertEquals(times, Map.copyOf(plan.patternTimes()));
        // A plan counts as a simulation exactly when it reports missing items.
        assertEquals(!missing.isEmpty(), plan.simulation());
    }

    /**
     * One log makes four planks. The expectations below reuse this pattern object for patterns
     * built in other worlds, so they rely on patterns with the same inputs and outputs comparing
     * equal.
     */
    IPatternDetails logToPlanks() {
        return w.pattern(List.of(stack(LOG, 1)), List.of(stack(PLANK, 4)));
    }

    /**
     * One seed and one water make two seeds, so each craft nets one seed and the pattern feeds its
     * own input.
     */
    IPatternDetails seedPattern() {
        return w.pattern(List.of(stack(SEED, 1), stack(WATER, 1)), List.of(stack(SEED, 2)));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void plansStockCraftsAndMissingItems(boolean graph) throws Exception {
        Config.GRAPH_OPTIMIZATION_ENABLED.set(graph);
        // The request never takes its own item from storage: it is crafted or missing.
        assertPlan(new TestWorld().stock(PLANK, 64).plan(PLANK, 32), counter(), counter(PLANK, 32), Map.of());
        var planks = logToPlanks();
        w.stock(LOG, 2).stock(PLANK, 4);
        // The 4 stored planks are not counted toward the request, so 8 planks need 2 crafts of 4,
        // and those use both stored logs.
        assertPlan(w.plan(PLANK, 8), counter(LOG, 2), counter(), Map.of(planks, 2L));
        var twoLevels = new TestWorld().stock(LOG, 1);
        twoLevels.pattern(List.of(stack(LOG, 1)), List.of(stack(PLANK, 4)));
        var sticks = twoLevels.pattern(List.of(stack(PLANK, 2)), List.of(stack(STICK, 4)));
        // 8 sticks need 2 crafts of 4 sticks. Those take 4 planks, which is 1 log craft.
        assertPlan(twoLevels.plan(STICK, 8), counter(LOG, 1), counter(), Map.of(sticks, 2L, planks, 1L));
        var missing = new TestWorld().stock(LOG, 1);
        missing.pattern(List.of(stack(LOG, 1)), List.of(stack(PLANK, 4)));
        // 8 planks need 2 logs but only 1 is stored, so the plan uses 1, reports 1 missing and
        // becomes a simulation.
        assertPlan(missing.plan(PLANK, 8), counter(LOG, 1), counter(LOG, 1), Map.of(planks, 2L));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void keepsTheRecursiveIngredientReserve(boolean graph) throws Exception {
        Config.GRAPH_OPTIMIZATION_ENABLED.set(graph);
        // With a reserve of 2 and 1 seed stored, 11 crafts give 1 + 11 = 12 seeds. Delivering 10
        // then leaves the 2 kept back, and those 11 crafts use 11 water.
        Config.RECURSIVE_INGREDIENT_RESERVE_AMOUNT.set(2L);
        var seeds = seedPattern();
        w.stock(SEED, 1).stock(WATER, 64);
        var plan = w.plan(SEED, 10);
        assertPlan(plan, counter(SEED, 1, WATER, 11), counter(), Map.of(seeds, 11L));
        assertEquals(counter(SEED, 2), amounts(plan.recursiveReserveTargets()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void choosesThePatternWhoseInputsAreInStock(boolean graph) throws Exception {
        Config.GRAPH_OPTIMIZATION_ENABLED.set(graph);
        w.pattern(List.of(stack(LOG, 1)), List.of(stack(STICK, 1)));
        // Both patterns make sticks, but only planks are stocked. The plan must pick fromPlanks
        // and report multiple paths.
        var fromPlanks = w.pattern(List.of(stack(PLANK, 1)), List.of(stack(STICK, 1)));
        w.stock(PLANK, 5);
        var plan = w.plan(STICK, 5);
        assertPlan(plan, counter(PLANK, 5), counter(), Map.of(fromPlanks, 5L));
        assertTrue(plan.multiplePaths());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void emitsWhatALevelEmitterOffers(boolean graph) throws Exception {
        Config.GRAPH_OPTIMIZATION_ENABLED.set(graph);
        // A level emitter on planks with a crafting card is a source of planks. The 1 stick craft
        // needs 2 planks, and they all come from the emitter, so nothing is used or missing.
        var emitter = new StorageLevelEmitterPart(w.grid, null, PLANK);
        emitter.getUpgrades().addItems(new ItemStack(AEItems.CRAFTING_CARD));
        var sticks = w.pattern(List.of(stack(PLANK, 2)), List.of(stack(STICK, 4)));
        var plan = w.plan(STICK, 4);
        assertEquals(counter(PLANK, 2), amounts(plan.emittedItems()));
        assertPlan(plan, counter(), counter(), Map.of(sticks, 1L));
    }

    /**
     * Reads the grid's memo map by preparing the extension state for the current crafting-service
     * and compatibility revisions. After a revision change this returns an empty map.
     */
    Map<Object, Object> memo() {
        var service = w.grid.getCraftingService();
        return CraftingServiceExtensionRegistry.state(w.grid).prepareForPlanning(CraftingServiceRevision.current(service),
                CraftingCompatibilityRegistry.revision()).asMap();
    }

    @Test
    void memoizesPerGridUntilThePatternsChange() throws Exception {
        logToPlanks();
        w.stock(LOG, 2);
        var first = w.plan(PLANK, 8);
        // Snapshots the memo before the second plan so that the loop below can check that its
        // entries were reused.
        var cached = Map.copyOf(memo());
        assertFalse(cached.isEmpty());
        var second = w.plan(PLANK, 8);
        // assertSame requires the second plan to keep the identical cached values rather than
        // recompute equal ones.
        cached.forEach((key, value) -> assertSame(value, memo().get(key)));
        assertEquals(first.patternTimes(), second.patternTimes());
        assertEquals(amounts(first.usedItems()), amounts(second.usedItems()));
        // Adding a pattern changes the service revision, so the memo comes back empty.
        w.pattern(List.of(stack(PLANK, 2)), List.of(stack(STICK, 4)));
        assertTrue(memo().isEmpty());
        // With a memo size of 0, planning stores nothing at all.
        Config.MEMOIZATION_CACHE_SIZE.set(0);
        w.plan(PLANK, 8);
        assertTrue(memo().isEmpty());
    }

    @Test
    void extensionsAddPatternsAndProvidersUntilClosed() throws Exception {
        // The pattern is decoded here and never added to the world, so only the extension can
        // supply it.
        var encoded = PatternDetailsHelper.encodeProcessingPattern(List.of(stack(LOG, 1)), List.of(stack(STICK, 2)));
        var pattern = PatternDetailsHelper.decodePattern(AEItemKey.of(encoded), TestWorld.LEVEL);
        var provider = new ICraftingProvider() {
            @Override
            public List<IPatternDetails> getAvailablePatterns() {
                return List.of(pattern);
            }

            @Override
            public boolean pushPattern(IPatternDetails details, KeyCounter[] inputs) {
                // The test only plans and never submits, so the provider's push result is not
                // exercised.
                return false;
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        };
        var extension = new CraftingCompatibilityRegistry.Extension() {
            @Override
            public List<IPatternDetails> additionalPatterns(ICraftingSimulationRequester requester) {
                return List.of(pattern);
            }

            @Override
            public List<ICraftingProvider> additionalProviders(ICraftingSimulationRequester requester) {
                return List.of(provider);
            }

            @Override
            public boolean isPseudo(IPatternDetails candidate) {
                return candidate == pattern;
            }
        };
        w.stock(LOG, 1);
        // Closing the registration removes the extension. After the try block the pattern stops
        // being pseudo, and sticks can no longer be made, so both are reported missing.
        try (var registration = CraftingCompatibilityRegistry.register(extension)) {
            var plan = w.plan(STICK, 2);
            assertPlan(plan, counter(LOG, 1), counter(), Map.of(pattern, 1L));
            // The plan carries the extension's providers for its own use.
            assertEquals(List.of(provider), plan.pelvetia$temporaryProviders());
            assertTrue(CraftingCompatibilityRegistry.isPseudo(pattern));
        }
        assertFalse(CraftingCompatibilityRegistry.isPseudo(pattern));
        assertEquals(counter(STICK, 2), amounts(w.plan(STICK, 2).missingItems()));
    }

    @Test
    void savedGridDataSetsTheReserveOnce() throws Exception {
        var node = w.grid.addNode(new Object(), null, null);
        // Saved data is added twice, first with 3 and then with 5. The plan's reserve target of 3
        // shows that only the first value takes effect.
        for (long reserve : new long[] {3, 5}) {
            var data = new CompoundTag();
            data.putLong(CraftingServiceExtensionRegistry.RESERVE_TAG, reserve);
            w.grid.getCraftingService().addNode(node, data);
        }
        seedPattern();
        w.stock(SEED, 1).stock(WATER, 64);
        assertEquals(counter(SEED, 3), amounts(w.plan(SEED, 10).recursiveReserveTargets()));
    }

    /** What the calculation logs while the action runs, with performanceMetricsEnabled on. */
    static String metricsLog(Callable<?> action) throws Exception {
        // Turns metrics on for the action. resetConfig turns them off again.
        Config.PERFORMANCE_METRICS_ENABLED.set(true);
        var err = System.err;
        var log = new ByteArrayOutputStream();
        // Swaps System.err for an autoflushing buffer and restores it in finally, even if the
        // action throws.
        System.setErr(new PrintStream(log, true));
        try {
            action.call();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void logsThePerformanceSummary() throws Exception {
        logToPlanks();
        w.stock(LOG, 2);
        var log = metricsLog(() -> w.plan(PLANK, 8));
        // The log is passed as the failure message, so a failing run shows what was actually
        // logged.
        assertTrue(log.contains("Planned 8 x " + PLANK), log);
    }
}
