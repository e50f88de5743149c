/*
 * Holds an immutable picture of a crafting network for planning: the patterns producing each key,
 * the keys that can be emitted, the providers serving each pattern, and each provider's machine
 * group and location. The constructor copies every incoming collection, so later changes to the
 * caller's maps do not reach it. Output keys are looked up by equality, patterns and providers by
 * identity. getMachineInfo joins provider lists with provider info into name-sorted groups of
 * locations.
 */
package com.pelvetia.crafting;

import appeng.api.config.FuzzyMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.AEKeyFilter;

import com.pelvetia.crafting.execution.CraftingSupplierLocation;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class CraftingPlanningSnapshot {

    /**
     * Shared snapshot in which every lookup finds nothing.
     */
    public static final CraftingPlanningSnapshot EMPTY =
            new CraftingPlanningSnapshot(Map.of(), Set.of(), Map.of(), Map.of());
    /**
     * Sorts groups by display name lower-cased under the root locale, so case and the default
     * locale do not change the order.
     */
    private static final Comparator<PatternContainerGroup> MACHINE_GROUP_COMPARATOR =
            Comparator.comparing(group -> group.name().getString().toLowerCase(Locale.ROOT));

    private final Map<AEKey, List<IPatternDetails>> patternsByOutput;
    private final Set<AEKey> emittableKeys;
    /**
     * Keyed by identity: only the same pattern or provider instance finds an entry, not an equal
     * one.
     */
    private final Map<IPatternDetails, List<ICraftingProvider>> providersByPattern;
    private final Map<ICraftingProvider, ProviderInfo> providerInfo;
    /**
     * Each output key with an amount of 1, kept only so getFuzzyCraftable can use the counter's
     * fuzzy search.
     */
    private final KeyCounter craftableKeys = new KeyCounter();

    public CraftingPlanningSnapshot(
            Map<AEKey, List<IPatternDetails>> patternsByOutput,
            Set<AEKey> emittableKeys,
            Map<IPatternDetails, List<ICraftingProvider>> providersByPattern,
            Map<ICraftingProvider, ProviderInfo> providerInfo) {
        var patterns = new Object2ObjectOpenHashMap<AEKey, List<IPatternDetails>>(patternsByOutput.size());
        for (var entry : patternsByOutput.entrySet()) {
            // List.copyOf and Map.copyOf throw on nulls, so the source maps must hold no null
            // keys, values or elements.
            patterns.put(entry.getKey(), List.copyOf(entry.getValue()));
            this.craftableKeys.add(entry.getKey(), 1);
        }
        this.patternsByOutput = Map.copyOf(patterns);
        this.emittableKeys = Set.copyOf(emittableKeys);

        var providers = new Reference2ObjectOpenHashMap<IPatternDetails, List<ICraftingProvider>>();
        for (var entry : providersByPattern.entrySet()) {
            providers.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        this.providersByPattern = immutableIdentityMap(providers);
        this.providerInfo = immutableIdentityMap(providerInfo);
    }

    /**
     * Copying into an IdentityHashMap makes the result compare keys by reference and detaches it
     * from the source.
     */
    private static <K, V> Map<K, V> immutableIdentityMap(Map<K, V> source) {
        var copy = new IdentityHashMap<K, V>(source);
        return Collections.unmodifiableMap(copy);
    }

    public List<IPatternDetails> getCraftingFor(AEKey what) {
        return this.patternsByOutput.getOrDefault(what, List.of());
    }

    public boolean canEmitFor(AEKey what) {
        return this.emittableKeys.contains(what);
    }

    /**
     * Returns the first key, in the counter's fuzzy search order, that matches under IGNORE_ALL
     * and passes the filter; null if none does.
     */
    @Nullable
    public AEKey getFuzzyCraftable(AEKey what, AEKeyFilter filter) {
        for (var candidate : this.craftableKeys.findFuzzy(what, FuzzyMode.IGNORE_ALL)) {
            if (filter.matches(candidate.getKey())) {
                return candidate.getKey();
            }
        }
        return null;
    }

    /**
     * A pattern with no providers, or only skipped ones, yields empty groups and locations.
     */
    public CraftingTreeProcess.MachineInfo getMachineInfo(IPatternDetails pattern) {
        var providers = this.providersByPattern.getOrDefault(pattern, List.of());
        var entries = new ArrayList<StableGroupedLocations.Entry<PatternContainerGroup, CraftingSupplierLocation>>(
                providers.size());
        for (var provider : providers) {
            if (provider instanceof TemporaryPseudoCraftingProvider) {
                continue;
            }
            var info = this.providerInfo.get(provider);
            // Providers with no recorded info are left out instead of failing.
            if (info != null) {
                entries.add(new StableGroupedLocations.Entry<>(info.group(), info.location()));
            }
        }
        var grouped = StableGroupedLocations.collect(entries, MACHINE_GROUP_COMPARATOR);
        var groups = new ArrayList<PatternContainerGroup>(grouped.groups().size());
        var locations = new LinkedHashMap<PatternContainerGroup, List<CraftingSupplierLocation>>();
        for (var sourceGroup : grouped.groups()) {
            // The copy gets fresh name and tooltip components; its location list comes from the
            // grouping result under the source group.
            var group = copyGroup(sourceGroup);
            groups.add(group);
            locations.put(group, grouped.locations().get(sourceGroup));
        }
        return new CraftingTreeProcess.MachineInfo(groups, locations);
    }

    /**
     * Copies the group text up front so the stored info shares no components with the caller's
     * group.
     */
    public static ProviderInfo providerInfo(
            PatternContainerGroup group,
            @Nullable CraftingSupplierLocation location) {
        return new ProviderInfo(copyGroup(group), location);
    }

    /**
     * The icon is reused; only the name and tooltip components are copied.
     */
    private static PatternContainerGroup copyGroup(PatternContainerGroup source) {
        List<Component> tooltip = source.tooltip().stream()
                .<Component>map(Component::copy)
                .toList();
        return new PatternContainerGroup(
                source.icon(),
                source.name().copy(),
                tooltip);
    }

    public record ProviderInfo(PatternContainerGroup group, @Nullable CraftingSupplierLocation location) {
    }
}
