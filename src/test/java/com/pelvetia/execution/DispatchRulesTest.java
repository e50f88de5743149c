/*
 * Tests CraftingDispatchOrder and CraftingTaskMapView directly, without a grid, using patterns
 * decoded from encoded processing patterns. GROW turns a seed and water into two seeds, MILL uses
 * a seed, and the position of each in TASKS is the index it is saved under. The tests check
 * per-pattern limits and acceptance in ordered and unordered batches, how the cycle's seed is held
 * back, saving and loading progress, and rejection of saved orders that don't match the tasks.
 * They also check how the task view layers native tasks over merged ones.
 */
package com.pelvetia.execution;

import static com.pelvetia.TestWorld.LEVEL;
import static com.pelvetia.TestWorld.item;
import static com.pelvetia.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.inv.ListCraftingInventory;

import com.pelvetia.crafting.CraftingDispatchOrder;
import com.pelvetia.crafting.CraftingDispatchOrder.Batch;
import com.pelvetia.crafting.CraftingDispatchOrder.Step;
import com.pelvetia.crafting.CraftingTaskMapView;
import com.pelvetia.crafting.MergedCraftingTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

class DispatchRulesTest {
    private static final AEItemKey SEED = item("rule_seed");
    private static final AEItemKey WATER = item("rule_water");
    private static final IPatternDetails GROW = pattern(List.of(stack(SEED, 1), stack(WATER, 1)), stack(SEED, 2));
    private static final IPatternDetails MILL = pattern(List.of(stack(SEED, 1)), stack(item("rule_flour"), 1));
    /**
     * writeToNBT saves each pattern by its index here and readFromNBT maps indices back, so GROW
     * is 0 and MILL is 1.
     */
    private static final List<IPatternDetails> TASKS = List.of(GROW, MILL);

    private static IPatternDetails pattern(List<GenericStack> inputs, GenericStack output) {
        return PatternDetailsHelper.decodePattern(AEItemKey.of(PatternDetailsHelper.encodeProcessingPattern(inputs, List.of(output))), LEVEL);
    }

    /**
     * Supplies the crafts each task still has left: grow for GROW and mill for any other pattern.
     * The load succeeds only when these counts match what the saved order still needs.
     */
    private static CraftingDispatchOrder load(ListTag saved, long grow, long mill) {
        return CraftingDispatchOrder.readFromNBT(saved, TASKS, pattern -> pattern == GROW ? grow : mill);
    }

    /**
     * A single ordered batch, run once, with 2 GROW crafts followed by 1 MILL craft.
     */
    private static ListTag saved() {
        return new CraftingDispatchOrder(List.of(new Batch(List.of(new Step(GROW, 2), new Step(MILL, 1)), 1, true)))
                .writeToNBT(TASKS::indexOf);
    }

    @Test
    void orderedStepsRunInTurnUnorderedOnesKeepCycleSeedsAndProgressIsSaved() {
        var order = new CraftingDispatchOrder(List.of(
                new Batch(List.of(new Step(GROW, 2), new Step(MILL, 1)), 2, true),
                new Batch(List.of(new Step(GROW, 1), new Step(MILL, 2)), 1, false)));
        // The ordered batch starts with GROW, so MILL may not run yet. GROW is capped at its
        // step's 2 even though 5 are asked for.
        assertEquals(0, order.limit(MILL, 5));
        assertEquals(2, order.limit(GROW, 5));
        order.accepted(GROW, 2);
        // GROW's step is already done, so accepting another GROW craft is an error.
        assertThrows(IllegalStateException.class, () -> order.accepted(GROW, 1));
        order.accepted(MILL, 1);
        // The second repetition starts over; its first push is saved with it.
        order.accepted(GROW, 1);
        // The counts 2 and 3 are what the order has left. GROW has 2 + 2 + 1 = 5 in all, less 3
        // accepted. MILL has 1 + 1 + 2 = 4, less 1 accepted.
        var loaded = load(order.writeToNBT(TASKS::indexOf), 2, 3);
        // The second repetition's GROW step has 2 - 1 = 1 craft left.
        assertEquals(1, loaded.limit(GROW, 5));
        loaded.accepted(GROW, 1);
        loaded.accepted(MILL, 1);

        // Unordered: the seed stays for the cycle until its last craft is accepted.
        var inventory = new ListCraftingInventory(what -> {
        });
        inventory.insert(SEED, 1, Actionable.MODULATE);
        // The remaining batch is unordered, so MILL may take its full 2 at once.
        assertEquals(2, loaded.limit(MILL, 5));
        // The view protected for MILL hides the seed while GROW's last craft is pending, but GROW
        // itself can still take it.
        assertEquals(0, loaded.protect(MILL, inventory).extract(SEED, 1, Actionable.SIMULATE));
        assertEquals(1, loaded.protect(GROW, inventory).extract(SEED, 1, Actionable.SIMULATE));
        loaded.accepted(GROW, 1);
        // Once GROW's last craft is accepted, MILL can take the seed.
        assertEquals(1, loaded.protect(MILL, inventory).extract(SEED, 1, Actionable.SIMULATE));
    }

    @Test
    void loadingRejectsOrdersThatDoNotMatchTheTasks() {
        // 2 GROW crafts left matches the saved batch.
        assertEquals(2, load(saved(), 2, 1).limit(GROW, 5));
        // Only 1 GROW craft is left, but the saved batch still needs 2.
        assertThrows(IllegalArgumentException.class, () -> load(saved(), 1, 1));
        var badIndex = saved();
        // Points the saved MILL step at index 2, which is past the end of TASKS. This relies on
        // the saved key names steps and task.
        badIndex.getCompound(0).getList("steps", Tag.TAG_COMPOUND).getCompound(1).putInt("task", 2);
        assertThrows(IllegalArgumentException.class, () -> load(badIndex, 2, 1));
        // A batch entry with no fields is rejected.
        var incomplete = new ListTag();
        incomplete.add(new CompoundTag());
        assertThrows(IllegalArgumentException.class, () -> load(incomplete, 2, 1));
        // A batch may not contain the same pattern in two steps.
        assertThrows(IllegalArgumentException.class,
                () -> new Batch(List.of(new Step(GROW, 1), new Step(GROW, 1)), 1, false));
    }

    @Test
    void taskViewReadsNativeTasksFirstAndRemovesFromTheMapItCameFrom() {
        // The map is wrapped in a LinkedHashMap so that it can be changed and keeps its order.
        Map<IPatternDetails, Object> nativeTasks = new LinkedHashMap<>(Map.of(GROW, "native"));
        var merged = new LinkedHashMap<IPatternDetails, MergedCraftingTask>();
        merged.put(GROW, new MergedCraftingTask(1));
        merged.put(MILL, new MergedCraftingTask(2));
        var view = new CraftingTaskMapView(nativeTasks, merged);
        assertEquals("native", view.get(GROW));
        assertEquals(merged.get(MILL), view.get(MILL));
        // The merged task hidden behind the native one is neither listed nor counted.
        assertEquals(2, view.size());
        var keys = new ArrayList<IPatternDetails>();
        for (var iterator = view.entrySet().iterator(); iterator.hasNext(); ) {
            var key = iterator.next().getKey();
            keys.add(key);
            if (keys.size() == 2) {
                // Removes the second entry, MILL, while iterating.
                iterator.remove();
            }
        }
        assertEquals(List.of(GROW, MILL), keys);
        assertEquals(List.of(GROW), List.copyOf(view.keySet()));
        // The removal reached the merged map, while the merged GROW hidden behind the native task
        // stays.
        assertEquals(List.of(GROW), List.copyOf(merged.keySet()));
        assertEquals("native", view.get(GROW));
    }
}
