/*
 * Groups locations by group, keeping each group's distinct non-null locations in first-seen order,
 * then orders the groups with the given comparator.
 */
package com.pelvetia.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class StableGroupedLocations {
    private StableGroupedLocations() {
    }

    static <G, L> Result<G, L> collect(Iterable<Entry<G, L>> entries, Comparator<? super G> groupOrder) {
        LinkedHashMap<G, LinkedHashSet<L>> unique = new LinkedHashMap<>();
        for (Entry<G, L> entry : entries) {
            // Runs before the null check, so a group whose locations are all null still appears
            // with an empty list.
            unique.computeIfAbsent(entry.group(), ignored -> new LinkedHashSet<>());
            if (entry.location() != null) {
                unique.get(entry.group()).add(entry.location());
            }
        }

        List<G> orderedGroups = new ArrayList<>(unique.keySet());
        // List.sort is stable, so groups the comparator ties keep first-seen order.
        orderedGroups.sort(groupOrder);
        LinkedHashMap<G, List<L>> locations = new LinkedHashMap<>();
        for (G group : orderedGroups) {
            locations.put(group, List.copyOf(unique.get(group)));
        }

        return new Result<>(List.copyOf(orderedGroups), Collections.unmodifiableMap(locations));
    }

    record Entry<G, L>(G group, L location) {
    }

    record Result<G, L>(List<G> groups, Map<G, List<L>> locations) {
    }
}
