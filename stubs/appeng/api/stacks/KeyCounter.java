// Stand-in for AE2's KeyCounter: only what this mod calls.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import com.google.common.collect.Iterators;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    // Grouped by primary key, so fuzzy lookups read one group.
    private final Map<Object, VariantCounter> lists = new HashMap<>();

    private VariantCounter getSubIndex(AEKey key) {
        return lists.computeIfAbsent(key.getPrimaryKey(), ignored -> new VariantCounter());
    }

    public void add(AEKey key, long amount) {
        getSubIndex(key).getRecords().addTo(key, amount);
    }

    public void remove(AEKey key, long amount) {
        add(key, -amount);
    }

    public void set(AEKey key, long amount) {
        getSubIndex(key).getRecords().put(key, amount);
    }

    public long get(AEKey key) {
        var variants = lists.get(key.getPrimaryKey());
        return variants == null ? 0 : variants.getRecords().getLong(key);
    }

    public void addAll(KeyCounter other) {
        for (var entry : other) {
            add(entry.getKey(), entry.getLongValue());
        }
    }

    /**
     * The fuzzy mode is ignored and the whole group is returned. This agrees with AE2 only for
     * IGNORE_ALL, the one mode this stub defines.
     */
    public Collection<Object2LongMap.Entry<AEKey>> findFuzzy(AEKey key, FuzzyMode fuzzy) {
        var variants = lists.get(key.getPrimaryKey());
        return variants == null ? List.of() : new ArrayList<>(variants.getRecords().object2LongEntrySet());
    }

    public void removeZeros() {
        lists.values().removeIf(variants -> {
            variants.getRecords().object2LongEntrySet().removeIf(entry -> entry.getLongValue() == 0);
            return variants.getRecords().isEmpty();
        });
    }

    public Set<AEKey> keySet() {
        var keys = new HashSet<AEKey>();
        for (var variants : lists.values()) {
            keys.addAll(variants.getRecords().keySet());
        }
        return keys;
    }

    public int size() {
        int size = 0;
        for (var variants : lists.values()) {
            size += variants.getRecords().size();
        }
        return size;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void clear() {
        lists.clear();
    }

    // Entries write through: setValue changes the stored amount.
    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return Iterators.concat(Iterators.transform(lists.values().iterator(),
                variants -> variants.getRecords().object2LongEntrySet().iterator()));
    }
}
