package com.pelvetia.crafting;

import com.pelvetia.crafting.graph.CraftingGraphDisplaySnapshot;

import java.util.Optional;

/**
 * Display graph, if available, together with the attempt metrics.
 */
public record CraftingPlanMetadata(
        Optional<CraftingGraphDisplaySnapshot> graph,
        CraftingAttemptMetrics.Snapshot metrics
) {
}
