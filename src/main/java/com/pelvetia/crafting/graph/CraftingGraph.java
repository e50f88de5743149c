package com.pelvetia.crafting.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.pelvetia.crafting.CraftingSeedReservations;
import com.pelvetia.crafting.ImprovedCraftingCalculation.Pauser;
import com.pelvetia.crafting.KeyAmounts;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Plans one requested output over one chosen pattern per key: a node per key, an edge per input
 * slot of the node's pattern. The structure does not depend on stock, so a grid keeps it until
 * its provider or compatibility revision changes; plan keeps every per-request amount local.
 */
public final class CraftingGraph {
    private final ObjectArrayList<Vertex> vertices = new ObjectArrayList<>();
    private final Object2IntOpenHashMap<AEKey> indices = new Object2IntOpenHashMap<>();
    /**
     * Members per strongly connected component, by Tarjan id. Ids follow completion order, so a
     * component's inputs have lower ids and planning runs from the highest id (the output's) down.
     */
    private final ObjectArrayList<IntArrayList> components = new ObjectArrayList<>();
    private final int[] component;
    private final boolean alternatives;
    private final boolean legacy;

    /**
     * patterns lists the patterns the planner sees for a key, the first of which is chosen;
     * emittable keys are emitted instead of crafted; fixedResult tells the patterns that always
     * turn their listed inputs into their listed outputs (an assembler recipe that leaves
     * remainders does not).
     */
    public CraftingGraph(AEKey output,
                         Function<AEKey, ? extends Collection<IPatternDetails>> patterns,
                         Predicate<AEKey> emittable,
                         Predicate<IPatternDetails> fixedResult) {
        indices.defaultReturnValue(-1);
        index(output);
        var byproducts = new ObjectOpenHashSet<AEKey>();
        boolean alternatives = false;
        boolean legacy = false;
        // Breadth first from the output: the output is node 0 and keys are numbered as reached.
        for (int i = 0; i < vertices.size(); i++) {
            var vertex = vertices.get(i);
            // A key an emitter offers is emitted, never crafted.
            vertex.emittable = emittable.test(vertex.what);
            var candidates = vertex.emittable ? List.<IPatternDetails>of() : patterns.apply(vertex.what);
            if (candidates.isEmpty()) {
                continue;
            }
            alternatives |= candidates.size() > 1;
            var pattern = candidates.iterator().next();
            legacy |= !fixedResult.test(pattern);
            long perCraft = 0L;
            for (var stack : pattern.getOutputs()) {
                if (stack.what().equals(vertex.what)) {
                    perCraft = KeyAmounts.add(vertex.what, perCraft, stack.amount());
                } else {
                    byproducts.add(stack.what());
                }
            }
            if (perCraft <= 0L) {
                legacy = true;
                continue;
            }
            vertex.pattern = pattern;
            vertex.outputPerCraft = perCraft;
            for (var input : pattern.getInputs()) {
                var options = input.getPossibleInputs();
                if (options.length == 0) {
                    continue;
                }
                alternatives |= options.length > 1;
                var key = options[0].what();
                legacy |= input.getRemainingKey(key) != null;
                vertex.slots.add(new Slot(key, index(key),
                        KeyAmounts.multiply(key, options[0].amount(), input.getMultiplier())));
            }
        }
        var edges = new ArrayList<IntArrayList>(vertices.size());
        for (var vertex : vertices) {
            var producers = new IntArrayList();
            vertex.slots.forEach(slot -> producers.add(slot.producer));
            edges.add(producers);
        }
        component = CraftingSeedReservations.components(edges);
        for (int i = 0; i < component.length; i++) {
            while (components.size() <= component[i]) {
                components.add(new IntArrayList());
            }
            components.get(component[i]).add(i);
        }
        for (var members : components) {
            legacy |= !linkCycle(members);
        }
        for (var key : byproducts) {
            legacy |= indices.containsKey(key);
        }
        this.alternatives = alternatives;
        // The graph plans exactly what the tree planner would only when nothing depends on stock
        // or order: no alternative to choose (several patterns for a key, several inputs for a
        // slot), no pattern whose result varies or leaves remainders (fixedResult, a remaining key),
        // no by-product another node takes, and no recipe cycle but single loops that gain.
        this.legacy = legacy || alternatives;
    }

    private int index(AEKey key) {
        int index = indices.getInt(key);
        if (index < 0) {
            index = vertices.size();
            indices.put(key, index);
            vertices.add(new Vertex(key));
        }
        return index;
    }

    /**
     * Links the members of a recipe cycle through the slots they take from it, and answers whether
     * the component can be planned: one without a cycle always can; a cycle only when it is one
     * loop (each member takes exactly one input from it) whose outputs around the loop outweigh
     * its inputs, as any other would not reach a fixed point.
     */
    private boolean linkCycle(IntArrayList members) {
        boolean loop = true;
        var gained = BigInteger.ONE;
        var spent = BigInteger.ONE;
        for (int member : members) {
            var vertex = vertices.get(member);
            for (var slot : vertex.slots) {
                if (component[slot.producer] == component[member]) {
                    loop &= vertex.cycleSlot == null;
                    vertex.cycleSlot = slot;
                    vertices.get(slot.producer).cycleConsumer = member;
                    gained = gained.multiply(BigInteger.valueOf(vertices.get(slot.producer).outputPerCraft));
                    spent = spent.multiply(BigInteger.valueOf(slot.amount));
                }
            }
        }
        boolean cyclic = members.size() > 1 || vertices.get(members.getInt(0)).cycleSlot != null;
        return !cyclic || loop && gained.compareTo(spent) > 0;
    }

    public boolean hasAlternatives() {
        return alternatives;
    }

    public boolean requiresLegacyFallback() {
        return legacy;
    }

    /**
     * Every key plan reads from stock: all keys of the graph.
     */
    public ObjectSet<AEKey> getSnapshotKeys() {
        return indices.keySet();
    }

    /**
     * Plans amount of the output: stock first, then crafting, emitting or missing, with the demand
     * of all consumers summed before a key is planned; the request itself is never served from
     * stock, as a CPU completes a job only from the outputs that come back. stock is only read.
     * reserveBatches is the recursive ingredient reserve: a recipe cycle that has to run keeps that
     * many batches of its seed (the input on its cut edge) after planning. Only for a graph that does not
     * requiresLegacyFallback().
     */
    public Result plan(long amount, KeyCounter stock, long reserveBatches, Pauser pauser) throws InterruptedException {
        if (legacy) {
            throw new IllegalStateException("This crafting graph needs the tree planner");
        }
        var planned = new Planned[vertices.size()];
        for (int i = 0; i < planned.length; i++) {
            planned[i] = new Planned();
        }
        planned[0].demand = amount;
        planned[0].requested = amount;
        for (int id = components.size() - 1; id >= 0; id--) {
            pauser.handlePausing();
            var members = components.get(id);
            int first = members.getInt(0);
            if (members.size() == 1 && vertices.get(first).cycleSlot == null) {
                planNode(first, planned, stock);
            } else {
                planCycle(members, planned, stock, reserveBatches, pauser);
            }
            // Inputs from outside the component are asked of their producers, which come later.
            for (int member : members) {
                for (var slot : vertices.get(member).slots) {
                    if (component[slot.producer] != id) {
                        var producer = planned[slot.producer];
                        producer.demand = KeyAmounts.add(slot.key, producer.demand,
                                KeyAmounts.multiply(slot.key, slot.amount, planned[member].times));
                    }
                }
            }
        }
        return result(amount, planned);
    }

    private void planNode(int index, Planned[] planned, KeyCounter stock) {
        var vertex = vertices.get(index);
        var node = planned[index];
        node.need = node.demand;
        node.external = usable(index, node.need, planned, stock);
        long rest = node.need - node.external;
        if (vertex.emittable) {
            node.emitted = rest;
        } else if (vertex.pattern == null) {
            node.missing = rest;
        } else {
            node.times = Math.ceilDiv(rest, vertex.outputPerCraft);
        }
    }

    /**
     * A loop is cut at its first slot (in node order) whose seed, one batch of that input, is in
     * stock, else at the slot into its first-reached member. The seed starts the loop; a seed not
     * in stock is missing and counted as supplied.
     */
    private void planCycle(IntArrayList members, Planned[] planned, KeyCounter stock, long reserveBatches, Pauser pauser)
            throws InterruptedException {
        // As in the tree planner, a loop runs only when stock falls short of what is asked.
        boolean runs = false;
        for (int member : members) {
            runs |= planned[member].demand > usable(member, planned[member].demand, planned, stock);
        }
        if (!runs) {
            for (int member : members) {
                planned[member].need = planned[member].demand;
                planned[member].external = planned[member].demand;
            }
            return;
        }
        int cut = vertices.get(members.getInt(0)).cycleConsumer;
        for (int member : members) {
            var slot = vertices.get(member).cycleSlot;
            if (stock.get(slot.key) >= slot.amount) {
                cut = member;
                break;
            }
        }
        var cutSlot = vertices.get(cut).cycleSlot;
        var consumer = planned[cut];
        var seed = planned[cutSlot.producer];
        consumer.cut = true;
        seed.reserve = KeyAmounts.multiply(cutSlot.key, cutSlot.amount, reserveBatches);
        solveLoop(members, planned, stock, -1, pauser);
        if (consumer.times > 0L) {
            consumer.seedAllocated = Math.min(stock.get(cutSlot.key), cutSlot.amount);
            consumer.seedMissing = cutSlot.amount - consumer.seedAllocated;
            if (consumer.seedMissing > 0L) {
                // The missing seed only starts the loop, which still runs at least once, as in the
                // tree planner.
                seed.missing = consumer.seedMissing;
                solveLoop(members, planned, stock, cut, pauser);
            }
        }
        for (int member : members) {
            planned[member].external = usable(member, planned[member].need, planned, stock);
        }
    }

    /**
     * Raises craft times from zero until every member covers its demand, its reserve and what its
     * loop consumer takes (the member once, if any, crafts at least once); the loop gains, so this
     * reaches a fixed point.
     */
    private void solveLoop(IntArrayList members, Planned[] planned, KeyCounter stock, int once, Pauser pauser)
            throws InterruptedException {
        for (int member : members) {
            planned[member].times = 0L;
        }
        boolean changed = true;
        while (changed) {
            pauser.handlePausing();
            changed = false;
            for (int member : members) {
                var vertex = vertices.get(member);
                var node = planned[member];
                long taken = KeyAmounts.multiply(vertex.what, planned[vertex.cycleConsumer].times,
                        vertices.get(vertex.cycleConsumer).cycleSlot.amount);
                node.need = KeyAmounts.add(vertex.what, KeyAmounts.add(vertex.what, node.demand, node.reserve), taken);
                long times = Math.max(member == once ? 1L : 0L, Math.ceilDiv(
                        Math.max(0L, node.need - usable(member, node.need, planned, stock) - node.missing),
                        vertex.outputPerCraft));
                changed |= times != node.times;
                node.times = times;
            }
        }
    }

    /**
     * The stock a node takes for need: the output's stock serves only its consumers in the graph
     * (a recipe cycle's seed), never the request.
     */
    private long usable(int index, long need, Planned[] planned, KeyCounter stock) {
        return Math.clamp(need - planned[index].requested, 0L, stock.get(vertices.get(index).what));
    }

    private Result result(long amount, Planned[] planned) {
        var patternTimes = new Object2LongLinkedOpenHashMap<IPatternDetails>();
        var choices = new Object2ObjectLinkedOpenHashMap<AEKey, IPatternDetails>();
        var used = new KeyCounter();
        var missing = new KeyCounter();
        var emitted = new KeyCounter();
        var reserveTargets = new KeyCounter();
        // Planning order: the output's component first.
        for (int id = components.size() - 1; id >= 0; id--) {
            for (int member : components.get(id)) {
                var vertex = vertices.get(member);
                var node = planned[member];
                if (node.times > 0L) {
                    patternTimes.put(vertex.pattern, node.times);
                    choices.put(vertex.what, vertex.pattern);
                }
                addPositive(used, vertex.what, node.external);
                addPositive(missing, vertex.what, node.missing);
                addPositive(emitted, vertex.what, node.emitted);
                addPositive(reserveTargets, vertex.what, node.reserve);
            }
        }
        // Each producer's supply is handed out stock first, then its output, then what is
        // missing; the request takes first, from output and missing alone, then the edges in node
        // order.
        long[] fromStock = new long[planned.length];
        long[] fromOutput = new long[planned.length];
        long[] fromMissing = new long[planned.length];
        for (int i = 0; i < planned.length; i++) {
            fromStock[i] = planned[i].external;
            fromOutput[i] = planned[i].times * vertices.get(i).outputPerCraft + planned[i].emitted;
            fromMissing[i] = planned[i].missing;
        }
        take(fromMissing, 0, amount - take(fromOutput, 0, amount));
        var nodes = new ObjectArrayList<CraftingGraphDisplaySource.Node>(planned.length);
        for (int i = 0; i < planned.length; i++) {
            var vertex = vertices.get(i);
            var node = planned[i];
            var edges = new ObjectArrayList<CraftingGraphDisplaySource.Edge>(vertex.slots.size());
            for (var slot : vertex.slots) {
                boolean cut = node.cut && slot == vertex.cycleSlot;
                long needed = slot.amount * node.times;
                long external = take(fromStock, slot.producer, needed);
                long output = take(fromOutput, slot.producer, needed - external);
                edges.add(new CraftingGraphDisplaySource.Edge(slot.key, slot.amount, slot.producer, cut, needed,
                        output, external, take(fromMissing, slot.producer, needed - external - output),
                        cut ? node.seedAllocated + node.seedMissing : 0L,
                        cut ? node.seedAllocated : 0L,
                        cut ? node.seedMissing : 0L,
                        cut ? planned[slot.producer].reserve : 0L));
            }
            nodes.add(new CraftingGraphDisplaySource.Node(vertex.what, vertex.pattern, vertex.outputPerCraft,
                    node.need, node.times, node.times > 0L, edges, null, node.external, node.missing,
                    component[i], components.size() - 1 - component[i]));
        }
        return new Result(patternTimes, used, missing, emitted, choices, reserveTargets,
                new CraftingGraphDisplaySnapshot.Builder(vertices.getFirst().what, amount, nodes));
    }

    private static void addPositive(KeyCounter counter, AEKey key, long amount) {
        if (amount > 0L) {
            counter.add(key, amount);
        }
    }

    private static long take(long[] supply, int producer, long wanted) {
        long taken = Math.min(supply[producer], wanted);
        supply[producer] -= taken;
        return taken;
    }

    /**
     * patternTimes is in planning order (the output's pattern first); choices holds the pattern of
     * every crafted key; reserveTargets the amount each recipe cycle keeps of its seed.
     */
    public record Result(
            Object2LongLinkedOpenHashMap<IPatternDetails> patternTimes,
            KeyCounter used,
            KeyCounter missing,
            KeyCounter emitted,
            Map<AEKey, IPatternDetails> choices,
            KeyCounter reserveTargets,
            CraftingGraphDisplaySnapshot.Builder display) {
    }

    private static final class Vertex {
        final AEKey what;
        final ObjectArrayList<Slot> slots = new ObjectArrayList<>();
        boolean emittable;
        @Nullable IPatternDetails pattern;
        long outputPerCraft;
        /**
         * In a recipe loop: the slot through which this member takes from its loop, and the
         * member that takes this key.
         */
        @Nullable Slot cycleSlot;
        int cycleConsumer;

        Vertex(AEKey what) {
            this.what = what;
        }
    }

    private record Slot(AEKey key, int producer, long amount) {
    }

    /**
     * One request's amounts for a node. demand comes from the request (requested) and from
     * consumers outside the node's component; need adds its loop's consumption and the reserve.
     */
    private static final class Planned {
        long demand;
        long requested;
        long need;
        long external;
        long times;
        long missing;
        long emitted;
        long reserve;
        boolean cut;
        long seedAllocated;
        long seedMissing;
    }
}
