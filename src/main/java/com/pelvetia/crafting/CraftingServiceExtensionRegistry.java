/*
 * Holds per-grid planner state and hands it out by grid. state prefers the State owned by a
 * crafting service that implements CraftingServiceIntrospection, and otherwise keeps one in a weak
 * map keyed by grid, so an entry can go once the grid is no longer held elsewhere. A State pairs a
 * graph cache with a size-bounded memo cache, and ties both to a provider revision and a
 * compatibility revision. prepareForPlanning must run before planning so that a revision change
 * empties both caches. Reserve amounts are clamped into 0..MAX_RESERVE on every write.
 */
package com.pelvetia.crafting;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import com.pelvetia.Config;
import com.pelvetia.crafting.graph.CraftingGraph;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-grid planner state: memoization caches, cached crafting graphs and grid-local settings.
 */
public final class CraftingServiceExtensionRegistry {
    public static final String RESERVE_TAG = "recursiveIngredientReserveAmount";
    public static final long DEFAULT_RESERVE = 1;
    public static final long MAX_RESERVE = Integer.MAX_VALUE;

    private static final Map<IGrid, State> FALLBACK_STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private CraftingServiceExtensionRegistry() {}

    /**
     * Repeated calls for one grid return the same fallback State, created on first use with the
     * configured default reserve.
     */
    public static State state(IGrid grid) {
        var craftingService = grid.getCraftingService();
        if (craftingService instanceof CraftingServiceIntrospection introspection) {
            return introspection.pelvetia$getPlannerState();
        }
        synchronized (FALLBACK_STATES) {
            return FALLBACK_STATES.computeIfAbsent(grid, ignored -> createState());
        }
    }

    public static State createState() {
        return new State(Config.recursiveIngredientReserveAmount());
    }

    /**
     * Keeps reserves in 0 to Integer.MAX_VALUE: -5 becomes 0 and 3000000000 becomes 2147483647.
     */
    private static long clamp(long value) {
        return Math.clamp(value, 0, MAX_RESERVE);
    }

    public static final class State {
        private final Map<AEKey, CraftingGraph> graphCache = new ConcurrentHashMap<>();
        private Cache<Object, Object> memoCache;
        private int memoCacheSize;
        /**
         * Both revisions start at Long.MIN_VALUE, so the first prepareForPlanning with any other
         * revision counts as a change.
         */
        private long providerRevision = Long.MIN_VALUE;
        private long compatibilityRevision = Long.MIN_VALUE;
        private long recursiveIngredientReserveAmount;
        private boolean restored;

        private State(long defaultReserve) {
            this(defaultReserve, Config.MEMOIZATION_CACHE_SIZE.get());
        }

        State(long defaultReserve, int memoCacheSize) {
            this.recursiveIngredientReserveAmount = CraftingServiceExtensionRegistry.clamp(defaultReserve);
            rebuildMemoCache(memoCacheSize);
        }

        public synchronized long recursiveIngredientReserveAmount() {
            return recursiveIngredientReserveAmount;
        }

        public synchronized void setRecursiveIngredientReserveAmount(long value) {
            recursiveIngredientReserveAmount = CraftingServiceExtensionRegistry.clamp(value);
        }

        /**
         * Applies a persisted reserve only on the first call and returns true; later calls return
         * false and leave the value alone. setRecursiveIngredientReserveAmount does not mark the
         * state restored.
         */
        public synchronized boolean restoreOnce(long persistedValue) {
            if (restored) {
                return false;
            }
            restored = true;
            recursiveIngredientReserveAmount = CraftingServiceExtensionRegistry.clamp(persistedValue);
            return true;
        }

        /**
         * Removes the graph (null if none) rather than reading it, so another take gets null while
         * this lease is out. The lease records the revisions current at take time.
         */
        public synchronized GraphLease takeCachedGraph(AEKey output) {
            return new GraphLease(providerRevision, compatibilityRevision, graphCache.remove(output));
        }

        public synchronized CraftingGraph peekCachedGraph(AEKey output) {
            return graphCache.get(output);
        }

        /**
         * Stores the graph only if neither revision changed since the lease was taken; a graph
         * built before prepareForPlanning moved the revisions is rejected with false.
         */
        public synchronized boolean putCachedGraph(AEKey output, GraphLease lease, CraftingGraph graph) {
            if (lease.providerRevision != providerRevision || lease.compatibilityRevision != compatibilityRevision) {
                return false;
            }
            graphCache.put(output, graph);
            return true;
        }

        public synchronized Cache<Object, Object> prepareForPlanning(
                long currentProviderRevision,
                long currentCompatibilityRevision) {
            return prepareForPlanning(
                    currentProviderRevision,
                    currentCompatibilityRevision,
                    Config.MEMOIZATION_CACHE_SIZE.get());
        }

        synchronized Cache<Object, Object> prepareForPlanning(
                long currentProviderRevision,
                long currentCompatibilityRevision,
                int configuredCacheSize) {
            // Resizing replaces the memo cache with an empty one, so its entries are lost even
            // when the revisions match.
            if (configuredCacheSize != memoCacheSize) {
                rebuildMemoCache(configuredCacheSize);
            }
            // A change in either revision clears both caches, so nothing computed under the old
            // revisions is reused.
            if (providerRevision != currentProviderRevision || compatibilityRevision != currentCompatibilityRevision) {
                providerRevision = currentProviderRevision;
                compatibilityRevision = currentCompatibilityRevision;
                graphCache.clear();
                memoCache.invalidateAll();
            }
            return memoCache;
        }

        private void rebuildMemoCache(int cacheSize) {
            memoCacheSize = cacheSize;
            memoCache = CacheBuilder.newBuilder().maximumSize(memoCacheSize).build();
        }

        public record GraphLease(
                long providerRevision,
                long compatibilityRevision,
                CraftingGraph graph) {}
    }
}
