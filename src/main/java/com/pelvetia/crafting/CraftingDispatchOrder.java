/*
 * Holds a queue of dispatch batches and tracks two things for the batch at the head: how many
 * crafts each step still needs, and how many repetitions are left. Callers ask limit how many
 * crafts of a pattern may be pushed now, may wrap the inventory with protect, and report each
 * accepted push through accepted. Each accepted push moves the state on through steps, then
 * repetitions, then batches. Ordered batches release only the step at the cursor, while unordered
 * batches release any listed pattern up to its remaining count. writeToNBT saves the unfinished
 * state as batches, and readFromNBT rebuilds it after checking the totals against the remaining
 * task counts.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.crafting.inv.ICraftingInventory;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Dispatch schedule: ordered batches cap each push step by step, and
 * unordered batches cap pushes by remaining counters and protect seed reservations.
 */
public final class CraftingDispatchOrder {
    /**
     * One entry of a batch: a pattern and a positive number of crafts to push for it.
     */
    public record Step(IPatternDetails pattern, long crafts) {
        public Step {
            if (pattern == null || crafts <= 0) throw new IllegalArgumentException("Invalid dispatch step");
        }
    }

    /**
     * The steps are copied with List.copyOf, which also rejects null elements, so later edits to
     * the caller's list do not reach the batch. An unordered batch may not name a pattern twice,
     * because indices maps each pattern to a single step; an ordered batch may repeat one, e.g.
     * steps A, B, A.
     */
    public record Batch(List<Step> steps, long repetitions, boolean ordered) {
        public Batch { steps = List.copyOf(steps);
            if (steps.isEmpty() || repetitions <= 0)
                throw new IllegalArgumentException("Invalid dispatch batch");
            if (!ordered && new HashSet<>(steps.stream().map(Step::pattern).toList()).size() != steps.size())
                throw new IllegalArgumentException("Duplicate unordered dispatch task"); }
    }

    /**
     * The head is the current batch, and it is removed only when its last repetition finishes.
     */
    private final ArrayDeque<Batch> batches = new ArrayDeque<>();
    /**
     * Crafts still owed for each step of the current repetition, in step order.
     */
    private long[] remaining;
    private long repetitions;
    /**
     * The first step of the head batch whose remaining count is not zero; in an ordered batch it
     * is the only step that may be pushed.
     */
    private int cursor;
    /**
     * Created on demand by protect and dropped whenever remaining is refilled or the batch
     * changes.
     */
    private CraftingSeedReservations seeds;
    /**
     * Maps each pattern to its step index for an unordered head batch; it stays empty for ordered
     * batches.
     */
    private final Object2IntOpenHashMap<IPatternDetails> indices = new Object2IntOpenHashMap<>();

    public CraftingDispatchOrder(List<Batch> batches) {
        this.batches.addAll(batches);
        // Lookups of absent patterns then give -1, which limit turns into 0 and accepted rejects.
        indices.defaultReturnValue(-1);
        // Sets up the counters for the first batch, or empty counters when there is none.
        startBatch();
    }

    public static List<Batch> forPlan(ICraftingPlan plan) {
        // Plans of any other type give an empty list, which append treats as having no stored
        // order.
        return plan instanceof CraftingPlan concrete ? concrete.dispatchOrder() : List.of();
    }

    /**
     * Builds at most one unordered batch, run once, with a step for each pattern whose count is
     * positive. For example, counts A=4 and B=0 give one batch with step A:4, and no positive
     * counts give an empty list.
     */
    public static List<Batch> unordered(Iterable<? extends IPatternDetails> patterns, ToLongFunction<IPatternDetails> count) {
        ArrayList<Step> steps = new ArrayList<>();
        for (var pattern : patterns) {
            long crafts = count.applyAsLong(pattern);
            if (crafts > 0) steps.add(new Step(pattern, crafts));
        }
        return steps.isEmpty() ? List.of() : List.of(new Batch(steps, 1, false));
    }

    public void append(ICraftingPlan plan) {
        var order = forPlan(plan);
        boolean wasEmpty = batches.isEmpty();
        // When the plan carries no order, every pattern with a positive count in patternTimes goes
        // into one unordered batch.
        batches.addAll(order.isEmpty()
                ? unordered(plan.patternTimes().keySet(), pattern -> plan.patternTimes().getOrDefault(pattern, 0L))
                : order);
        // A batch already in progress keeps its counters; the new head needs setting up only when
        // the queue was empty.
        if (wasEmpty) startBatch();
    }

    private void startBatch() {
        cursor = 0;
        seeds = null;
        indices.clear();
        var batch = batches.peekFirst();
        if (batch == null) {
            remaining = new long[0];
            repetitions = 0;
            return;
        }
        // A fresh array is used so the batch's own steps stay unchanged as the counts drop.
        remaining = batch.steps.stream().mapToLong(Step::crafts).toArray();
        repetitions = batch.repetitions;
        if (!batch.ordered) {
            for (int i = 0; i < batch.steps.size(); i++) indices.put(batch.steps.get(i).pattern, i);
        }
    }

    private int index(IPatternDetails pattern) {
        var batch = batches.peekFirst();
        if (batch == null) return -1;
        // An ordered lookup matches only the cursor step, so a pattern at any other position gets
        // -1 until its turn comes.
        if (batch.ordered) return batch.steps.get(cursor).pattern.equals(pattern) ? cursor : -1;
        return indices.getInt(pattern);
    }

    public int limit(IPatternDetails pattern, int maximum) {
        int index = index(pattern);
        // For example, remaining 5 and maximum 64 give 5, and a pattern with no current step gives
        // 0.
        return index < 0 ? 0 : (int) Math.min(maximum, remaining[index]);
    }

    public ICraftingInventory protect(IPatternDetails pattern, ICraftingInventory inventory) {
        var batch = batches.peekFirst();
        // Ordered batches pass the inventory through unchanged, so reservations apply only to
        // unordered batches.
        if (batch == null || batch.ordered) return inventory;
        if (seeds == null) {
            // The reservations read remaining through index each time they are asked, so they see
            // counts lowered by later accepted calls in the same repetition.
            seeds = new CraftingSeedReservations(batch.steps.stream().map(Step::pattern).toList(), p -> {
                int index = index(p);
                return index < 0 ? 0 : remaining[index];
            });
        }
        return seeds.protect(pattern, inventory);
    }

    public void accepted(IPatternDetails pattern, int count) {
        int index = index(pattern);
        // A zero count, a count above what limit allowed, or a pattern that is not currently
        // dispatchable is an error; it is not clamped.
        if (index < 0 || count <= 0 || count > remaining[index])
            throw new IllegalStateException("Push does not match dispatch certificate");
        // After the subtraction the cursor skips steps that reached zero. In an unordered batch it
        // stops at the first non-zero step, so it reaches the end only when every step is zero.
        remaining[index] -= count;
        while (cursor < remaining.length && remaining[cursor] == 0) cursor++;
        // Trace for an ordered batch [A:2, B:1] run twice: accepted(A,2) leaves [0,1] with the
        // cursor at 1. accepted(B,1) moves the cursor to 2, so repetitions drops to 1 and the
        // counts refill to [2,1].
        if (cursor < remaining.length) return;
        repetitions--;
        if (repetitions > 0) {
            // Refills the counts for the next repetition; seeds is cleared so the reservations are
            // rebuilt from the full counts.
            remaining = batches.getFirst().steps.stream().mapToLong(Step::crafts).toArray();
            cursor = 0;
            seeds = null;
        } else {
            // The last repetition is done, so the batch is dropped and the next one is set up, or
            // the state is emptied if none is left.
            batches.removeFirst();
            startBatch();
        }
    }

    public ListTag writeToNBT(ToIntFunction<IPatternDetails> patternIndex) {
        var list = new ListTag();
        boolean first = true;
        // The head batch is saved as two batches. The first is its unfinished repetition, holding
        // only the non-zero steps and run once. If more repetitions remain, it is followed by the
        // full batch with repetitions - 1. In an ordered batch the zeroed steps all lie before the
        // cursor, so dropping them keeps the order. Example: [A:2, B:1] x3 with remaining [0,1]
        // saves B:1 x1, then A:2, B:1 x2.
        for (var batch : batches) {
            if (first) {
                var tail = new ArrayList<Step>();
                for (int i = 0; i < remaining.length; i++)
                    if (remaining[i] > 0) tail.add(new Step(batch.steps.get(i).pattern, remaining[i]));
                writeBatch(list, new Batch(tail, 1, batch.ordered), patternIndex);
                if (repetitions > 1)
                    writeBatch(list, new Batch(batch.steps, repetitions - 1, batch.ordered), patternIndex);
                first = false;
            } else writeBatch(list, batch, patternIndex);
        }
        return list;
    }

    private static void writeBatch(ListTag list, Batch batch,
            ToIntFunction<IPatternDetails> patternIndex) {
        var tag = new CompoundTag();
        tag.putLong("repetitions", batch.repetitions);
        tag.putBoolean("ordered", batch.ordered);
        var steps = new ListTag();
        for (var step : batch.steps) {
            var entry = new CompoundTag();
            int index = patternIndex.applyAsInt(step.pattern);
            // Each step must map to an index in the caller's pattern list, because readFromNBT
            // resolves tasks by that index.
            if (index < 0) throw new IllegalStateException("Dispatch certificate refers to an unknown task");
            entry.putInt("task", index);
            entry.putLong("crafts", step.crafts);
            steps.add(entry);
        }
        tag.put("steps", steps);
        list.add(tag);
    }

    /**
     * Rebuilds an order only if, for each pattern in patterns, the sum of crafts × repetitions
     * over the saved steps equals remaining for that pattern; e.g. step A:2 in a batch repeated 3
     * times must match remaining(A) = 6.
     */
    public static CraftingDispatchOrder readFromNBT(ListTag list,
            List<IPatternDetails> patterns, ToLongFunction<IPatternDetails> remaining) {
        var batches = new ArrayList<Batch>();
        var counts = new Object2LongOpenHashMap<IPatternDetails>();
        for (int i = 0; i < list.size(); i++) {
            var tag = list.getCompound(i);
            // Missing or wrongly typed fields are rejected instead of being read as zero or false.
            if (!tag.contains("ordered", Tag.TAG_BYTE)
                    || !tag.contains("repetitions", Tag.TAG_LONG)
                    || !tag.contains("steps", Tag.TAG_LIST))
                throw new IllegalArgumentException("Incomplete dispatch batch");
            var entries = tag.getList("steps", Tag.TAG_COMPOUND);
            var steps = new ArrayList<Step>();
            for (int j = 0; j < entries.size(); j++) {
                var entry = entries.getCompound(j);
                if (!entry.contains("task", Tag.TAG_INT)
                        || !entry.contains("crafts", Tag.TAG_LONG))
                    throw new IllegalArgumentException("Incomplete dispatch step");
                int index = entry.getInt("task");
                if (index < 0 || index >= patterns.size())
                    throw new IllegalArgumentException("Invalid dispatch task index");
                steps.add(new Step(patterns.get(index), entry.getLong("crafts")));
            }
            var batch = new Batch(steps, tag.getLong("repetitions"), tag.getBoolean("ordered"));
            // multiplyExact throws ArithmeticException on long overflow instead of wrapping.
            for (var step : steps)
                KeyCounterOps.addExact(counts, step.pattern, Math.multiplyExact(step.crafts, batch.repetitions));
            batches.add(batch);
        }
        // A pattern absent from every step counts as 0, so it must have nothing remaining.
        for (var pattern : patterns)
            if (counts.getLong(pattern) != remaining.applyAsLong(pattern))
                throw new IllegalArgumentException("Dispatch certificate does not match remaining tasks");
        return new CraftingDispatchOrder(batches);
    }
}
