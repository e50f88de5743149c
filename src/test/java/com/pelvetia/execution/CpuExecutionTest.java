/*
 * Tests submit plans to crafting CPUs in a TestWorld and check storage after the jobs end. They
 * cover recursive seed cycles, requests for items already in storage, jobs merged into running
 * ones, final output the requester refuses, and a CPU saved mid-job and loaded into a new one.
 * They also cover pseudo provider outputs. Each test gets a fresh world with one CPU of 100,000
 * bytes. submit first checks that the plan is not a simulation, then requires submitJob to succeed
 * with no requester and no chosen CPU. finish ticks until the given CPU has no job.
 */
package com.pelvetia.execution;

import static com.pelvetia.TestWorld.LEVEL;
import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.pelvetia.Config;
import com.pelvetia.PELVETIAItems;
import com.pelvetia.TestWorld;
import com.pelvetia.crafting.CraftingPlan;
import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;
import com.pelvetia.temporary.TemporaryPseudoCraftingRequester;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CpuExecutionTest {
    private static final AEItemKey SEED = item("exec_seed");
    private static final AEItemKey WATER = item("exec_water");
    private static final AEItemKey FLOUR = item("exec_flour");

    private final TestWorld world = new TestWorld();
    /**
     * Created when the test instance is built, so the CPU exists before any plan is submitted.
     */
    private final CraftingCPUCluster cpu = world.cpu(100_000);

    @AfterEach
    void resetConfig() {
        // Only the graph flag is changed in this class, by the parameterized test.
        Config.GRAPH_OPTIMIZATION_ENABLED.set(true);
    }

    private void submit(ICraftingPlan plan) {
        assertFalse(plan.simulation());
        assertTrue(world.grid.getCraftingService().submitJob(plan, null, null, false, IActionSource.empty()).successful());
    }

    /** Runs the CPU's job to its end; one more tick lets the machines hand back what they still hold. */
    private void finish(CraftingCPUCluster cpu) {
        // Gives the job at most 60 ticks to finish.
        world.tickUntil(() -> !cpu.getLogic().hasJob(), 60);
        world.grid.tick();
    }

    @Test
    void recursivePlansRunToTheirEndWithoutSpendingTheirSeeds() throws Exception {
        // A recursive plan: 1 seed + 1 water -> 2 seeds, 1 seed stored, 10 requested.
        world.pattern(List.of(stack(SEED, 1), stack(WATER, 1)), List.of(stack(SEED, 2)));
        // Milling makes the seed an input of a second pattern as well as the recursive pattern's
        // output.
        world.pattern(List.of(stack(SEED, 1)), List.of(stack(FLOUR, 1)));
        world.stock(SEED, 1).stock(WATER, 64);
        submit(world.plan(SEED, 10));
        finish(cpu);
        // Each of the 10 crafts nets one seed and uses one water. That leaves 1 + 10 = 11 seeds
        // and 64 - 10 = 54 water.
        assertEquals(11, world.stored(SEED));
        assertEquals(54, world.stored(WATER));

        // The merged plan's seed cycle runs after the job's own flour task, which must leave it its seed.
        world.grid.getStorageService().getInventory().extract(SEED, 10, Actionable.MODULATE, IActionSource.empty());
        var merged = world.plan(FLOUR, 4);
        world.stock(SEED, 1);
        submit(world.plan(FLOUR, 1));
        submit(merged);
        finish(cpu);
        // Both requests complete: 1 + 4 = 5 flour.
        assertEquals(5, world.stored(FLOUR));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void requestedItemsInStorageAreCraftedAndMergedJobsFinish(boolean graph) throws Exception {
        Config.GRAPH_OPTIMIZATION_ENABLED.set(graph);
        var ingot = item("exec_ingot");
        var ore = item("exec_ore");
        var service = world.grid.getCraftingService();
        world.stock(ingot, 4).stock(ore, 3);
        // Without a pattern, the stored ingots are not taken for the request, so the plan cannot
        // be submitted.
        assertFalse(service.submitJob(world.plan(ingot, 3), null, null, false, IActionSource.empty()).successful());
        var smelt = world.pattern(List.of(stack(ore, 1)), List.of(stack(ingot, 2)));
        var plan = world.plan(ingot, 3);
        // 3 ingots need 2 smelts of 2 each. None of the 4 stored ingots are used.
        assertEquals(0, plan.usedItems().get(ingot));
        assertEquals(2, plan.patternTimes().getLong(smelt));
        submit(plan);
        finish(cpu);
        // 4 stored + 4 crafted = 8 ingots, and 3 - 2 = 1 ore.
        assertEquals(List.of(8L, 1L), List.of(world.stored(ingot), world.stored(ore)));

        // A request with no machine joins the running job for the same item; both amounts come back.
        world.stock(ore, 4);
        // With 5 ore, 5 ingots take 3 smelts and 3 ingots take 2 smelts, which uses all the ore.
        var running = world.plan(ingot, 5);
        var merged = world.plan(ingot, 3);
        submit(running);
        submit(merged);
        // The merged request adds its amount to the running job's final output: 5 + 3 = 8.
        assertEquals(8, cpu.getFinalOutput().amount());
        finish(cpu);
        // 8 + 10 crafted = 18 ingots and no ore left.
        assertEquals(List.of(18L, 0L), List.of(world.stored(ingot), world.stored(ore)));
    }

    @Test
    void finalOutputTheRequesterRefusesStaysInStorage() throws Exception {
        var ingot = item("exec_ingot");
        var ore = item("exec_ore");
        world.pattern(List.of(stack(ore, 1)), List.of(stack(ingot, 2)));
        world.stock(ore, 2);
        var requester = new ICraftingRequester() {
        };
        assertTrue(world.grid.getCraftingService().submitJob(world.plan(ingot, 4), requester, null, false, IActionSource.empty())
                .successful());
        // The requester has room for one ingot of each delivery.
        var job = CraftingCpuLogic.class.getDeclaredField("job");
        job.setAccessible(true);
        var link = ExecutingCraftingJob.class.getDeclaredField("link");
        link.setAccessible(true);
        link.set(job.get(cpu.getLogic()), new CraftingLink(requester, cpu) {
            @Override
            public long insert(AEKey what, long amount, Actionable mode) {
                return super.insert(what, Math.min(1, amount), mode);
            }
        });
        finish(cpu);
        // All 4 crafted ingots end up in storage.
        assertEquals(4, world.stored(ingot));
    }

    @Test
    void savedJobWithMergedTemporaryAndOrderedTasksCarriesOnInNewCpu() throws Exception {
        var sprout = item("exec_sprout");
        var bread = item("exec_bread");
        // A two-pattern seed cycle gets a dispatch order.
        world.pattern(List.of(stack(SEED, 1), stack(WATER, 1)), List.of(stack(sprout, 1)));
        world.pattern(List.of(stack(sprout, 1), stack(WATER, 1)), List.of(stack(SEED, 2)));
        world.pattern(List.of(stack(SEED, 1)), List.of(stack(FLOUR, 1)));
        world.pattern(List.of(stack(FLOUR, 1)), List.of(stack(bread, 1)));
        world.stock(SEED, 1).stock(WATER, 64);
        // Planned with 1 stored seed, before the next two are stocked.
        CraftingPlan ordered = world.plan(bread, 3);
        assertFalse(ordered.dispatchOrder().isEmpty());
        world.stock(SEED, 2);
        var provider = new TemporaryPseudoCraftingProvider(List.of(stack(FLOUR, 1), stack(WATER, 1)), List.of(stack(bread, 1)));
        // A calculation for 2 bread through a temporary pseudo provider that turns flour and water
        // into bread. It is ticked to completion and then submitted ahead of the ordered plan for
        // the same output.
        var temporary = world.grid.getCraftingService().beginCraftingCalculation(LEVEL,
                new TemporaryPseudoCraftingRequester(IActionSource::empty, provider), bread, 2, CalculationStrategy.REPORT_MISSING_ITEMS);
        world.tickUntil(temporary::isDone, 100);
        submit(temporary.get());
        submit(ordered);
        // Saved once the first flour is back, with the temporary pattern still to push.
        world.tickUntil(() -> cpu.getLogic().getInventory().list.get(FLOUR) > 0, 10);

        // Saves the CPU and removes it, so that the loaded CPU is the one that carries on with the
        // job.
        var data = new CompoundTag();
        cpu.writeToNBT(data, LEVEL.registryAccess());
        world.grid.getCraftingService().removeCpu(cpu);
        var loaded = world.cpu(100_000);
        loaded.readFromNBT(data, LEVEL.registryAccess());
        finish(loaded);
        // The temporary pattern's real inputs go back; its bread only counts.
        assertEquals(3, world.stored(bread));
        // Storage holds only the ordered plan's 3 bread. The temporary pattern's 2 flour came back
        // to storage.
        assertEquals(2, world.stored(FLOUR));
        // Water drops only by the ordered plan's use, so the temporary pattern's water came back
        // as well.
        assertEquals(64 - ordered.usedItems().get(WATER), world.stored(WATER));
    }

    @Test
    void pseudoOutputThatFeedsNormalPatternsCompletesNothingOnPush() throws Exception {
        var ore = item("exec_ore");
        world.pattern(List.of(stack(SEED, 1), stack(WATER, 1)), List.of(stack(SEED, 2)));
        var pseudo = new PatternProviderBlockEntity(world.grid, BlockPos.ZERO);
        // A pattern provider with the pseudo crafting card offers 4 seeds for 1 ore, which
        // supplies the recursive pattern's starting seeds.
        pseudo.getLogic().addPattern(PatternDetailsHelper.encodeProcessingPattern(List.of(stack(ore, 1)), List.of(stack(SEED, 4))));
        ((IUpgradeableObject) pseudo).getUpgrades().addItems(new ItemStack(PELVETIAItems.PSEUDO_CRAFTING_CARD.get()));
        world.stock(ore, 1).stock(WATER, 64);
        var plan = world.plan(SEED, 10);
        // Each recursive craft uses one water, so the plan's water count is also its number of
        // seed crafts.
        var recursiveCrafts = plan.usedItems().get(WATER);
        submit(plan);
        finish(cpu);
        // Every planned craft ran: the pseudo seeds started the cycle instead of ending the job early.
        assertEquals(64 - recursiveCrafts, world.stored(WATER));
        // Each craft nets one seed on top of the 4 pseudo seeds. For instance, 7 crafts would
        // leave 11 seeds.
        assertEquals(4 + recursiveCrafts, world.stored(SEED));
    }
}
