/*
 * Finds the world locations of crafting providers whose patterns output a given key. Patterns are
 * filtered by their outputs, and a caller-supplied function gives the providers for each match.
 * Each provider is then mapped to a location; the grid overload does this by finding the grid node
 * that serves that provider and reading its owner's position. Results are deduplicated, keep
 * first-seen order and are returned as an unmodifiable list.
 */
package com.pelvetia.crafting.execution;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEKey;
import appeng.parts.AEBasePart;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Utilities for resolving the world location of crafting suppliers from an AE2 grid.
 */
public final class CraftingSupplierLocator {
    private CraftingSupplierLocator() {
    }

    /**
     * Collects every matching provider location for a target key using a caller-supplied provider lookup.
     * Duplicate locations are dropped; the first-encountered order is kept.
     */
    public static List<CraftingSupplierLocation> collectMatchingProviderLocations(
            AEKey target,
            Iterable<IPatternDetails> patterns,
            Function<IPatternDetails, Iterable<ICraftingProvider>> providersForPattern,
            Function<ICraftingProvider, @Nullable CraftingSupplierLocation> locationResolver) {
        // Record equality on dimension and position drops repeats while keeping order, so
        // providers at A, B, A yield [A, B].
        LinkedHashSet<CraftingSupplierLocation> locations = new LinkedHashSet<>();
        for (IPatternDetails pattern : patterns) {
            if (!patternProducesTarget(pattern, target)) {
                continue;
            }
            // The provider lookup runs only for patterns that passed the output check.
            for (ICraftingProvider provider : providersForPattern.apply(pattern)) {
                // A null result is skipped rather than failing the whole collection; it arises
                // when no node serves the provider or its owner type is unrecognised.
                CraftingSupplierLocation location = locationResolver.apply(provider);
                if (location != null) {
                    locations.add(location);
                }
            }
        }
        // The result is empty when no pattern matches or no location resolves.
        return List.copyOf(locations);
    }

    /**
     * Resolves the locations of grid nodes that actually provide crafting patterns for the target.
     */
    public static List<CraftingSupplierLocation> collectMatchingProviderLocations(
            IGrid grid,
            AEKey target,
            Iterable<IPatternDetails> patterns,
            Function<IPatternDetails, Iterable<ICraftingProvider>> providersForPattern) {
        return collectMatchingProviderLocations(
                target,
                patterns,
                providersForPattern,
                provider -> resolveLocation(grid, provider));
    }

    @Nullable
    public static CraftingSupplierLocation resolveLocation(IGrid grid, ICraftingProvider provider) {
        for (IGridNode node : grid.getNodes()) {
            // The test is by identity, and the first node serving this exact provider instance
            // wins. Each provider costs a scan over all grid nodes.
            if (node.getService(ICraftingProvider.class) == provider) {
                return resolveLocation(node);
            }
        }
        return null;
    }

    public static boolean patternProducesTarget(IPatternDetails pattern, AEKey target) {
        // A pattern with no outputs never matches.
        return pattern.getOutputs().stream().anyMatch(target::matches);
    }

    /**
     * Removes duplicate values while preserving the order in which they were encountered.
     */
    static <T> List<T> distinctInEncounterOrder(Iterable<T> values) {
        LinkedHashSet<T> distinct = new LinkedHashSet<>();
        for (T value : values) {
            distinct.add(value);
        }
        return List.copyOf(distinct);
    }

    @Nullable
    public static CraftingSupplierLocation resolveLocation(IGridNode node) {
        BlockPos position = resolveBlockPos(node.getOwner());
        // The dimension comes from the node's level, while the position comes from its owner.
        return position == null ? null : new CraftingSupplierLocation(node.getLevel().dimension(), position);
    }

    @Nullable
    private static BlockPos resolveBlockPos(Object owner) {
        // The types are checked in this order and the first match decides. A part whose host is
        // null falls through to null.
        if (owner instanceof BlockEntity blockEntity) {
            return blockEntity.getBlockPos();
        }
        if (owner instanceof Entity entity) {
            return entity.blockPosition();
        }
        if (owner instanceof IPartHost partHost) {
            return partHost.getLocation().getPos();
        }
        if (owner instanceof AEBasePart part && part.getHost() != null) {
            return part.getHost().getLocation().getPos();
        }
        return null;
    }
}
