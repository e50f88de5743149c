/*
 * Presents native tasks and merged tasks as one map keyed by pattern, in which a native task hides
 * a merged one for the same pattern. get, containsKey, size and iteration all apply this
 * precedence, and iteration hands out immutable copies of entries. Removal goes through the
 * iterator, which deletes from whichever underlying map supplied the last entry.
 */
package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class CraftingTaskMapView extends AbstractMap<IPatternDetails, Object> {
    private final Map<IPatternDetails, ?> nativeTasks;
    private final Map<IPatternDetails, MergedCraftingTask> mergedTasks;

    public CraftingTaskMapView(
            Map<IPatternDetails, ?> nativeTasks,
            Map<IPatternDetails, MergedCraftingTask> mergedTasks) {
        this.nativeTasks = nativeTasks;
        this.mergedTasks = mergedTasks;
    }

    @Override
    public boolean containsKey(Object key) {
        return nativeTasks.containsKey(key) || mergedTasks.containsKey(key);
    }

    @Override
    public Object get(Object key) {
        var nativeTask = nativeTasks.get(key);
        // A native key mapped to null falls through to the merged map here.
        return nativeTask != null ? nativeTask : mergedTasks.get(key);
    }

    @Override
    @NotNull
    public Set<Entry<IPatternDetails, Object>> entrySet() {
        // Iteration yields native entries first, then the merged ones whose pattern has no native
        // task, as get resolves such a pattern to its native task.
        return new AbstractSet<>() {
            @Override
            @NotNull
            public Iterator<Entry<IPatternDetails, Object>> iterator() {
                return new CombinedIterator(
                        nativeTasks,
                        nativeTasks.entrySet().iterator(),
                        mergedTasks.entrySet().iterator());
            }

            @Override
            public int size() {
                // Counts each pattern once: the native entries plus the merged patterns that are
                // absent from native. For example, 3 native and 2 merged sharing one pattern give
                // 4.
                return nativeTasks.size()
                        + (int) mergedTasks.keySet().stream().filter(key -> !nativeTasks.containsKey(key)).count();
            }
        };
    }

    private static final class CombinedIterator implements Iterator<Entry<IPatternDetails, Object>> {
        private final Map<IPatternDetails, ?> nativeTasks;
        private final Iterator<? extends Entry<IPatternDetails, ?>> nativeIterator;
        private final Iterator<? extends Entry<IPatternDetails, ?>> mergedIterator;
        /**
         * The iterator that produced the last returned entry and that remove acts on; null when
         * there is nothing to remove.
         */
        private Iterator<? extends Entry<IPatternDetails, ?>> currentIterator;
        // The next merged entry with no native task, found ahead by hasNext.
        private Entry<IPatternDetails, ?> nextMerged;

        private CombinedIterator(
                Map<IPatternDetails, ?> nativeTasks,
                Iterator<? extends Entry<IPatternDetails, ?>> nativeIterator,
                Iterator<? extends Entry<IPatternDetails, ?>> mergedIterator) {
            this.nativeTasks = nativeTasks;
            this.nativeIterator = nativeIterator;
            this.mergedIterator = mergedIterator;
        }

        /**
         * Copies into an immutable entry, so setValue on a returned entry throws instead of
         * writing to either map.
         */
        private static Entry<IPatternDetails, Object> copy(Entry<IPatternDetails, ?> entry) {
            return new SimpleImmutableEntry<>(entry.getKey(), entry.getValue());
        }

        @Override
        public boolean hasNext() {
            if (nativeIterator.hasNext()) {
                return true;
            }
            // Skips merged entries whose pattern has a native task and stops at the first one that
            // has none.
            while (nextMerged == null && mergedIterator.hasNext()) {
                // Once the merged iterator moves past the returned entry, that entry can't be removed.
                if (currentIterator == mergedIterator) {
                    currentIterator = null;
                }
                var entry = mergedIterator.next();
                if (!nativeTasks.containsKey(entry.getKey())) {
                    nextMerged = entry;
                }
            }
            return nextMerged != null;
        }

        @Override
        public Entry<IPatternDetails, Object> next() {
            // Checks the native iterator first, so every native entry is returned before any
            // merged one. Once it is empty, the lookahead from hasNext supplies the merged entry
            // and is then cleared.
            if (nativeIterator.hasNext()) {
                currentIterator = nativeIterator;
                return copy(nativeIterator.next());
            }
            if (hasNext()) {
                currentIterator = mergedIterator;
                var entry = nextMerged;
                nextMerged = null;
                return copy(entry);
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            // For example, after next returns a merged entry, a hasNext that looks ahead nulls
            // currentIterator, so remove then throws. Clearing it below also makes a second remove
            // throw.
            if (currentIterator == null) {
                throw new IllegalStateException();
            }
            currentIterator.remove();
            currentIterator = null;
        }
    }
}
