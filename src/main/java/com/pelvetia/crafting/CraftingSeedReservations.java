/*
 * Works out how much of each material on a crafting cycle must be held back so cyclic patterns can
 * keep running. The constructor builds a graph of patterns that still have crafts left and the
 * keys they use and yield. It finds strongly connected components with components() and, per
 * material, records a Seed of claims by cyclic patterns, largest first. reserved reports the live
 * claim for a consumer outside that seed's component, and protect wraps an inventory so
 * extractions leave that amount behind.
 */
package com.pelvetia.crafting;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.crafting.inv.ICraftingInventory;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.ToLongFunction;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public final class CraftingSeedReservations {

    /**
     * Component id of each pattern with at least one input on its own cycle; the default -1 marks
     * every other pattern.
     */
    private final Object2IntOpenHashMap<IPatternDetails> components = new Object2IntOpenHashMap<>();
    private final Object2ObjectOpenHashMap<AEKey, Seed> seeds = new Object2ObjectOpenHashMap<>();
    /**
     * Asked again in reserved, so claims drop out as their patterns run out of crafts.
     */
    private final ToLongFunction<IPatternDetails> remaining;
    private final ObjectOpenHashSet<IPatternDetails> singlePatternCycles = new ObjectOpenHashSet<>();

    public CraftingSeedReservations(
            Collection<IPatternDetails> patterns,
            ToLongFunction<IPatternDetails> remaining) {
        this.remaining = remaining;
        components.defaultReturnValue(-1);
        var active = new ArrayList<IPatternDetails>();
        for (var pattern : patterns) {
            if (remaining.applyAsLong(pattern) > 0) {
                active.add(pattern);
            }
        }
        // Nodes 0 to active.size()-1 are patterns; material() appends one node per distinct key
        // after them.
        var edges = new ArrayList<IntArrayList>();
        for (int i = 0; i < active.size(); i++) {
            edges.add(new IntArrayList());
        }
        var materials = new Object2IntOpenHashMap<AEKey>();
        materials.defaultReturnValue(-1);
        var returns = new ArrayList<KeyCounter>(active.size());
        for (int i = 0; i < active.size(); i++) {
            var pattern = active.get(i);
            for (var output : pattern.getOutputs()) {
                // Edges run from a material to each pattern that yields it, as an output or a
                // returned input, and from a pattern to every key it accepts. A cycle therefore
                // means a pattern needs something it eventually produces again.
                edges.get(material(materials, edges, output.what())).add(i);
            }
            var returned = returnedInputs(pattern);
            returns.add(returned);
            for (var key : returned.keySet()) {
                edges.get(material(materials, edges, key)).add(i);
            }
            for (var input : pattern.getInputs()) {
                for (var possible : input.getPossibleInputs()) {
                    edges.get(i).add(material(materials, edges, possible.what()));
                }
            }
        }
        int[] component = components(edges);
        // Counts only pattern nodes per component; sized by the node count because component ids
        // stay below it.
        var members = new int[edges.size()];
        for (int i = 0; i < active.size(); i++) {
            members[component[i]]++;
        }
        for (int i = 0; i < active.size(); i++) {
            var pattern = active.get(i);
            var claims = new KeyCounter();
            for (var input : pattern.getInputs()) {
                for (var possible : input.getPossibleInputs()) {
                    // Only inputs whose material lies in the pattern's own component are claimed;
                    // amounts from several candidates of one slot add up.
                    if (component[i] != component[materials.getInt(possible.what())]) {
                        continue;
                    }
                    KeyAmounts.addTo(claims, possible.what(),
                            KeyAmounts.multiply(possible.what(), possible.amount(), input.getMultiplier()));
                }
            }
            if (claims.isEmpty()) {
                continue;
            }
            components.put(pattern, component[i]);
            // For a lone-pattern cycle the claim covers all remaining crafts: with an input of 2
            // X, 1 X returned and 5 crafts left, the loss is 1 and the claim becomes 2 + 1 × 4 =
            // 6.
            if (members[component[i]] == 1) {
                singlePatternCycles.add(pattern);
                var returned = new KeyCounter();
                for (var output : pattern.getOutputs()) {
                    KeyAmounts.addTo(returned, output.what(), output.amount());
                }
                KeyCounterOps.addAll(returned, returns.get(i));
                // Add the per-craft loss for every further craft of this pattern.
                for (var claim : claims) {
                    var loss = Math.max(0L, claim.getLongValue() - returned.get(claim.getKey()));
                    claim.setValue(KeyAmounts.add(claim.getKey(), claim.getLongValue(),
                            KeyAmounts.multiply(claim.getKey(), loss, remaining.applyAsLong(pattern) - 1)));
                }
            }
            int id = component[i];
            // The seed's component comes from the first pattern that claims the key; later
            // claimants only add to its list.
            KeyCounterOps.forEach(claims, (key, amount) -> seeds
                    .computeIfAbsent(key, seedKey -> new Seed(id))
                    .claims.add(new Claim(pattern, amount)));
        }
        for (var seed : seeds.values()) {
            // Largest first, so reserved returns the biggest claim still live.
            seed.claims.sort(Comparator.comparingLong(Claim::amount).reversed());
        }
    }

    private static KeyCounter returnedInputs(IPatternDetails pattern) {
        var result = new KeyCounter();
        if (pattern instanceof IMolecularAssemblerSupportedPattern assembler) {
            // The grid holds the first candidate of each slot times its multiplier, and the recipe
            // reports its remaining items through runOnMainThread.
            var returned = ImprovedCraftingCalculation.runOnMainThread(() -> {
                var inputs = pattern.getInputs();
                var table = new KeyCounter[inputs.length];
                for (int slot = 0; slot < inputs.length; slot++) {
                    table[slot] = new KeyCounter();
                    var candidates = inputs[slot].getPossibleInputs();
                    if (candidates.length > 0) {
                        table[slot].add(candidates[0].what(),
                                KeyAmounts.multiply(candidates[0].what(), candidates[0].amount(), inputs[slot].getMultiplier()));
                    }
                }
                var grid = NonNullList.withSize(9, ItemStack.EMPTY);
                assembler.fillCraftingGrid(table, grid::set);
                return assembler.getRemainingItems(CraftingInput.ofPositioned(3, 3, grid).input());
            });
            for (var stack : returned) {
                var generic = GenericStack.fromItemStack(stack);
                if (generic != null) {
                    KeyAmounts.addTo(result, generic.what(), generic.amount());
                }
            }
            return result;
        }
        // For other patterns, each candidate that has a remaining key adds the input's multiplier
        // of that key.
        for (var input : pattern.getInputs()) {
            for (var possible : input.getPossibleInputs()) {
                var container = input.getRemainingKey(possible.what());
                if (container != null) {
                    KeyAmounts.addTo(result, container, input.getMultiplier());
                }
            }
        }
        return result;
    }

    /**
     * Gives a key its node id, adding a node with an empty edge list the first time the key
     * appears.
     */
    private static int material(
            Object2IntOpenHashMap<AEKey> materials,
            ArrayList<IntArrayList> edges,
            AEKey key) {
        int id = materials.getInt(key);
        if (id < 0) {
            id = edges.size();
            materials.put(key, id);
            edges.add(new IntArrayList());
        }
        return id;
    }

    // Iterative Tarjan search for strongly connected components.
    public static int[] components(ArrayList<IntArrayList> edges) {
        int size = edges.size();
        var index = new int[size];
        var low = new int[size];
        var component = new int[size];
        // next keeps, per node, the position of the next edge to explore, so the walk resumes
        // there after a child finishes; path holds the current depth-first walk in place of
        // recursion.
        var next = new int[size];
        Arrays.fill(index, -1);
        Arrays.fill(component, -1);
        var path = new IntArrayList();
        var stack = new IntArrayList();
        int serial = 0;
        int id = 0;
        for (int root = 0; root < size; root++) {
            if (index[root] >= 0) {
                continue;
            }
            path.add(root);
            stack.add(root);
            index[root] = low[root] = serial++;
            while (!path.isEmpty()) {
                int node = path.getInt(path.size() - 1);
                var inputs = edges.get(node);
                if (next[node] < inputs.size()) {
                    int child = inputs.getInt(next[node]++);
                    if (index[child] < 0) {
                        path.add(child);
                        stack.add(child);
                        index[child] = low[child] = serial++;
                    } else if (component[child] < 0) {
                        low[node] = Math.min(low[node], index[child]);
                    }
                    continue;
                }

                path.removeInt(path.size() - 1);
                if (!path.isEmpty()) {
                    int parent = path.getInt(path.size() - 1);
                    low[parent] = Math.min(low[parent], low[node]);
                }
                // A node whose low link equals its index roots a component, which is popped down
                // to it and given the next id, counting from 0.
                if (low[node] != index[node]) {
                    continue;
                }
                int member;
                do {
                    member = stack.removeInt(stack.size() - 1);
                    component[member] = id;
                } while (member != node);
                id++;
            }
        }
        return component;
    }

    /**
     * Returns 0 when the key has no seed or the consumer is in the seed's component, since cycle
     * members may draw on it. Consumers on no cycle read -1 and never match. Otherwise claims
     * whose pattern has no crafts left are skipped for good by advancing first, and the first live
     * claim is the reserve.
     */
    public long reserved(IPatternDetails consumer, AEKey key) {
        var seed = this.seeds.get(key);
        if (seed == null || this.components.getInt(consumer) == seed.component) {
            return 0L;
        }
        while (seed.first < seed.claims.size()) {
            var claim = seed.claims.get(seed.first);
            if (remaining.applyAsLong(claim.pattern) > 0L) {
                return claim.amount;
            }
            seed.first++;
        }
        return 0L;
    }

    boolean hasCycles() {
        return !this.seeds.isEmpty();
    }

    /**
     * Every pattern in components is cyclic, so more of them than lone-pattern cycles means some
     * component holds several patterns.
     */
    boolean hasMultiPatternCycles() {
        return this.components.size() > this.singlePatternCycles.size();
    }

    boolean isSinglePatternCycle(IPatternDetails pattern) {
        return this.singlePatternCycles.contains(pattern);
    }

    public ICraftingInventory protect(IPatternDetails consumer, ICraftingInventory inventory) {
        if (this.seeds.isEmpty()) {
            return inventory;
        }
        return new ICraftingInventory() {
            @Override
            public void insert(AEKey what, long amount, Actionable mode) {
                inventory.insert(what, amount, mode);
            }

            @Override
            public long extract(AEKey what, long amount, Actionable mode) {
                // Caps extraction at what stays above the reserve: with 10 stored, a reserve of 6
                // and a request of 8, only 4 is taken; with 5 stored, none.
                long reserve = reserved(consumer, what);
                if (reserve > 0) {
                    amount = Math.clamp(inventory.extract(what, Long.MAX_VALUE, Actionable.SIMULATE) - reserve, 0L, amount);
                }
                return inventory.extract(what, amount, mode);
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
                return inventory.findFuzzyTemplates(input);
            }
        };
    }

    /**
     * first marks the earliest claim not yet found exhausted.
     */
    private static final class Seed {
        final int component;
        final ArrayList<Claim> claims = new ArrayList<>();
        int first;

        Seed(int component) {
            this.component = component;
        }
    }

    private record Claim(IPatternDetails pattern, long amount) {
    }
}
