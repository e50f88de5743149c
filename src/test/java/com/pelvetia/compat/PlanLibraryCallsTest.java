/*
 * Tests ExecutableCraftingPlanSummary.create and NativeCraftingPlanProjection.project with one
 * processing pattern that turns 1 log into 4 planks. It covers per-key sums with saturating
 * overflow, and whether a plan is kept as is or copied.
 */
package com.pelvetia.compat;

import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;
import appeng.menu.me.crafting.CraftingPlanSummary;
import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import com.pelvetia.TestWorld;
import com.pelvetia.compat.ae2ct.NativeCraftingPlanProjection;
import com.pelvetia.force.ExecutableCraftingPlanSummary;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlanLibraryCallsTest {
    private static final AEItemKey LOG = item("library_log");
    private static final AEItemKey PLANKS = item("library_planks");

    private final TestWorld world = new TestWorld();
    /**
     * Registering the pattern on the world's provider at construction lets each test's planning
     * find it.
     */
    private final IPatternDetails pattern = world.pattern(List.of(stack(LOG, 1)), List.of(stack(PLANKS, 4)));

    private static KeyCounter counter(AEItemKey key, long amount) {
        var counter = new KeyCounter();
        counter.add(key, amount);
        return counter;
    }

    @Test
    void summarySumsUsedMissingEmittedAndCraftedPerKey() throws Exception {
        world.stock(LOG, 1);
        var plan = world.plan(PLANKS, 8);
        // Worked case: 8 planks need 2 crafts and so 2 logs, but only 1 log is stocked. LOG
        // therefore shows 1 missing and 1 stored, PLANKS shows 8 to craft, and the summary is a
        // simulation because something is missing.
        assertEquals(new CraftingPlanSummary(plan.bytes(), true, List.of(
                        new CraftingPlanSummaryEntry(LOG, 1, 1, 0),
                        new CraftingPlanSummaryEntry(PLANKS, 0, 0, 8))),
                ExecutableCraftingPlanSummary.create(plan));

        // A plain pattern-time map; every sum saturates instead of wrapping.
        var saturated = new CraftingPlan(stack(PLANKS, 1), 10, false, false, counter(PLANKS, Long.MAX_VALUE),
                counter(PLANKS, 5), counter(LOG, 3), Map.of(pattern, Long.MAX_VALUE / 2));
        // MAX_VALUE/2 crafts times 4 planks each, plus 5 emitted, exceeds Long.MAX_VALUE, so the
        // craft amount clamps to MAX_VALUE. The used MAX_VALUE also stays MAX_VALUE, and the
        // plan's simulation flag false carries through.
        assertEquals(new CraftingPlanSummary(10, false, List.of(
                        new CraftingPlanSummaryEntry(LOG, 3, 0, 0),
                        new CraftingPlanSummaryEntry(PLANKS, 0, Long.MAX_VALUE, Long.MAX_VALUE))),
                ExecutableCraftingPlanSummary.create(saturated));
    }

    @Test
    void projectionKeepsANativePlanAndCopiesAnyOther() throws Exception {
        // This is already the host's own plan class, so projecting it must return the same object.
        var nativePlan = new CraftingPlan(stack(PLANKS, 4), 1, false, false, new KeyCounter(), new KeyCounter(),
                new KeyCounter(), Map.of(pattern, 1L));
        assertSame(nativePlan, NativeCraftingPlanProjection.project(nativePlan));

        world.stock(LOG, 1);
        var plan = world.plan(PLANKS, 8);
        // The mod's plan is a different class, so it is copied.
        var projected = NativeCraftingPlanProjection.project(plan);
        // Changing the source plan after projection must not reach the copy. The copy still
        // reports 1 used and 1 missing log, no emitted items and 2 pattern crafts.
        plan.usedItems().add(LOG, 5);
        plan.missingItems().add(LOG, 5);
        assertEquals(List.of(stack(PLANKS, 8), plan.bytes(), true, false, 1L, 0, 1L, Map.of(pattern, 2L)),
                List.of(projected.finalOutput(), projected.bytes(), projected.simulation(), projected.multiplePaths(),
                        projected.usedItems().get(LOG), projected.emittedItems().size(),
                        projected.missingItems().get(LOG), projected.patternTimes()));
    }
}
