/*
 * Plans through TestWorld with the graph planner and checks the resulting plans and their request
 * metadata. It covers a two-pattern recipe cycle planned with a seed, the narrowing of a large
 * stock to a cached graph's keys, and the display snapshot's nodes, edges, machines and
 * components.
 */
package com.pelvetia.crafting;

import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static com.pelvetia.crafting.CraftingPlannerTest.LOG;
import static com.pelvetia.crafting.CraftingPlannerTest.PLANK;
import static com.pelvetia.crafting.CraftingPlannerTest.STICK;
import static com.pelvetia.crafting.CraftingPlannerTest.assertPlan;
import static com.pelvetia.crafting.CraftingPlannerTest.counter;
import static com.pelvetia.crafting.CraftingPlannerTest.metricsLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.stacks.AEItemKey;

import com.pelvetia.Config;
import com.pelvetia.TestWorld;
import com.pelvetia.crafting.execution.CraftingSupplierLocation;
import com.pelvetia.crafting.graph.CraftingGraphDisplaySnapshot;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The graph and SCC planner (graphOptimizationEnabled on) and the plan metadata. */
class CraftingGraphPlannerTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own grid and stock.
     */
    final TestWorld w = new TestWorld();

    /**
     * This resets the metrics flag so that a value turned on during a test does not carry into the
     * next one.
     */
    @AfterEach
    void resetConfig() {
        Config.PERFORMANCE_METRICS_ENABLED.set(false);
    }

    /**
     * Waits up to ten seconds for the metadata future; orElseThrow fails if the plan has no graph.
     */
    static CraftingGraphDisplaySnapshot graph(CraftingPlan plan) throws Exception {
        return plan.requestMetadata().get(10, TimeUnit.SECONDS).graph().orElseThrow();
    }

    @Test
    void plansARecipeCycleThroughItsComponentWithItsSeed() throws Exception {
        AEItemKey a = item("cycle_a"), b = item("cycle_b"), x = item("cycle_x"), y = item("cycle_y");
        // The patterns form a cycle: 1 b and 1 x make 2 a, and 1 a and 1 y make 2 b.
        var makeA = w.pattern(List.of(stack(b, 1), stack(x, 1)), List.of(stack(a, 2)));
        var makeB = w.pattern(List.of(stack(a, 1), stack(y, 1)), List.of(stack(b, 2)));
        w.stock(b, 1).stock(x, 64).stock(y, 64);
        var plan = w.plan(a, 4);
        // Three crafts of makeA yield 6 a, of which 2 feed the two makeB crafts and 4 meet the
        // request. The single stocked b is the seed that starts the cycle.
        assertPlan(plan, counter(b, 1, x, 3, y, 2), counter(), Map.of(makeA, 3L, makeB, 2L));
        assertEquals(counter(b, 1), CraftingPlannerTest.amounts(plan.recursiveReserveTargets()));
        var nodes = graph(plan).nodes();
        // Both patterns lie on one cycle, so their nodes share a strongly connected component.
        assertEquals(nodes.get(0).componentId(), nodes.get(1).componentId());
        // The root's first edge is its b input, cut to break the cycle. Its seed needs 1, gets 1,
        // misses 0, and reserves 1.
        var seed = nodes.get(0).edges().get(0);
        assertEquals(List.of(b, true, 1L, 1L, 0L, 1L), List.of(seed.inputKey(), seed.cycleCut(), seed.seedRequired(),
                seed.seedAllocated(), seed.seedMissing(), seed.reserve()));
    }

    @Test
    void narrowsALargeNetworksStockToTheGraphsKeys() throws Exception {
        var planks = w.pattern(List.of(stack(LOG, 1)), List.of(stack(PLANK, 4)));
        w.stock(LOG, 2);
        // 1100 single filler items make the network stock large while the graph only reads LOG and
        // PLANK.
        for (int i = 0; i < 1100; i++) {
            w.stock(item("filler_" + i), 1);
        }
        // The first plan has no cached graph yet, so the stock is not narrowed.
        assertTrue(metricsLog(() -> w.plan(PLANK, 8)).contains("stock narrowed to the graph: 0"));
        // The one-element array lets the lambda hand the plan back out of metricsLog.
        CraftingPlan[] narrowed = new CraftingPlan[1];
        assertTrue(metricsLog(() -> narrowed[0] = w.plan(PLANK, 8)).contains("stock narrowed to the graph: 1"));
        // Narrowing keeps the graph's keys, so both logs are still seen and planks are crafted
        // twice.
        assertPlan(narrowed[0], counter(LOG, 2), counter(), Map.of(planks, 2L));
        // A new pattern drops the cached graph.
        w.pattern(List.of(stack(PLANK, 2)), List.of(stack(STICK, 4)));
        // After the new pattern invalidates the cache, this plan again runs without narrowing.
        assertTrue(metricsLog(() -> w.plan(PLANK, 8)).contains("stock narrowed to the graph: 0"));
    }

    @Test
    void metadataShowsThePlannedGraphWithItsMachines() throws Exception {
        var planks = w.pattern(List.of(stack(LOG, 1)), List.of(stack(PLANK, 4)));
        var sticks = w.pattern(List.of(stack(PLANK, 2)), List.of(stack(STICK, 4)));
        w.stock(LOG, 1);
        // Worked chain: 8 sticks take 2 stick crafts needing 4 planks, which 1 plank craft
        // supplies from the one stocked log.
        var plan = w.plan(STICK, 8);
        var metadata = plan.requestMetadata().get(10, TimeUnit.SECONDS);
        var nodes = metadata.graph().orElseThrow().nodes();
        // Nodes run from the root to its producers: stick, then plank, then log.
        assertEquals(List.of(STICK, PLANK, LOG), nodes.stream().map(CraftingGraphDisplaySnapshot.Node::what).toList());
        var stick = nodes.get(0);
        assertEquals(List.of(sticks, 8L, 2L, 0L), List.of(stick.pattern(), stick.demandAmount(), stick.craftTimes(),
                stick.missing()));
        // The expected group has a null icon, the name "Pattern Provider" and no tooltip lines.
        // Its single location is the test provider at BlockPos.ZERO in the overworld.
        var group = new PatternContainerGroup(null, Component.literal("Pattern Provider"), List.of());
        assertEquals(List.of(group), stick.groups());
        assertEquals(Map.of(group, List.of(new CraftingSupplierLocation(Level.OVERWORLD, BlockPos.ZERO))),
                stick.locations());
        var edge = stick.edges().getFirst();
        // The stick edge takes 2 planks per craft from node index 1, needing 4 and getting all 4
        // from that node's output.
        assertEquals(List.of(PLANK, 2L, 1, 4L, 4L), List.of(edge.inputKey(), edge.amountPerCraft(),
                edge.producerIndex(), edge.needed(), edge.allocatedOutput()));
        assertEquals(List.of(planks, 1L), List.of(nodes.get(1).pattern(), nodes.get(1).craftTimes()));
        // The log node is not crafted; its 1 log comes from outside the graph.
        assertEquals(List.of(1L, 0L), List.of(nodes.get(2).external(), nodes.get(2).craftTimes()));
        assertNotEquals(nodes.get(0).componentId(), nodes.get(1).componentId());
        // The chain has no cycle, so each node gets its own component, ordered 0, 1, 2.
        assertEquals(List.of(0, 1, 2), nodes.stream().map(CraftingGraphDisplaySnapshot.Node::componentOrder).toList());
        assertTrue(metadata.metrics().calculationNanos() > 0);
        // Reading the metadata materialized the display exactly once, and the calculation recorded
        // a nonzero time.
        assertEquals(1, metadata.metrics().displayMaterializations());
    }
}
