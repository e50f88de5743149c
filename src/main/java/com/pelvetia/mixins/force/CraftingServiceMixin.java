/*
 * Changes how the grid's crafting service submits jobs. A plan with missing items can be
 * force-started when its requester allows it, and a plan with no requesting machine may be merged
 * into a CPU that is already busy instead of taking a free one. The head injection on submitJob
 * either answers the call itself or lets the original run. pelvetia$submitJob is the extended
 * entry point; it falls back to the original submitJob and sets a thread-local flag so that the
 * injection does not try a second merge. The service also caches a planning snapshot of patterns,
 * emittable keys and providers, and raises a revision counter only when these change.
 */
package com.pelvetia.mixins.force;

import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.PatternContainer;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.crafting.UnsuitableCpus;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.pelvetia.crafting.CraftingPlanningSnapshot;
import com.pelvetia.crafting.CraftingServiceExtensionRegistry;
import com.pelvetia.crafting.CraftingServiceIntrospection;
import com.pelvetia.crafting.execution.CraftingSupplierLocator;
import com.pelvetia.force.CraftingCpuMergeSelector;
import com.pelvetia.force.ForceCraftingCpuCluster;
import com.pelvetia.force.ForceCraftingRequester;
import com.pelvetia.force.ForceCraftingService;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingService.class)
public abstract class CraftingServiceMixin implements ForceCraftingService, CraftingServiceIntrospection {

    @Shadow
    @Final
    private IGrid grid;

    @Shadow
    private long lastProcessedCraftingLogicChangeTick;

    // Set while re-entering submitJob so the head injection does not try to merge again
    @Unique
    private static final ThreadLocal<Boolean> PELVETIA_SKIP_MERGE = ThreadLocal.withInitial(() -> false);

    /**
     * Created lazily under the instance lock by pelvetia$getPlannerState and stays null until
     * first asked for.
     */
    @Unique
    private CraftingServiceExtensionRegistry.State pelvetia$plannerState;

    /**
     * Goes up by one each time pelvetia$getPlanningSnapshot rebuilds, so a caller can compare two
     * readings to learn whether the snapshot changed.
     */
    @Unique
    private long pelvetia$providerRevision;

    /**
     * The pattern map, emittable set and provider lists that the cached snapshot was built from,
     * compared with equals to decide whether to rebuild.
     */
    @Unique
    private List<Object> pelvetia$plannedPatterns;

    /**
     * Returned unchanged until the planning inputs differ; null before the first snapshot call.
     */
    @Unique
    private CraftingPlanningSnapshot pelvetia$planningSnapshot;

    /**
     * The submit path reads unsuitableCpusResult when this returns null and reports NO_CPU_FOUND
     * if the holder is still empty.
     */
    @Shadow
    private CraftingCPUCluster findSuitableCraftingCPU(ICraftingPlan job, boolean prioritizePower, IActionSource src,
            MutableObject<UnsuitableCpus> unsuitableCpusResult) {
        throw new AssertionError();
    }

    /**
     * Runs before each node is added; a node without saved data or without the reserve tag leaves
     * the planner state untouched.
     */
    @Inject(method = "addNode", at = @At("HEAD"), require = 1)
    private void pelvetia$restorePlannerState(IGridNode gridNode, CompoundTag savedData, CallbackInfo callback) {
        if (savedData != null && savedData.contains(CraftingServiceExtensionRegistry.RESERVE_TAG)) {
            CraftingServiceExtensionRegistry.state(this.grid)
                    .restoreOnce(savedData.getLong(CraftingServiceExtensionRegistry.RESERVE_TAG));
        }
    }

    /**
     * When no branch sets a return value, the original submitJob goes on. PELVETIA_SKIP_MERGE
     * keeps the merge branch off when pelvetia$submitWithoutMerge is the caller.
     */
    @Inject(method = "submitJob", at = @At("HEAD"), cancellable = true, require = 1)
    private void pelvetia$forceStartRequesterJob(ICraftingPlan job, ICraftingRequester requestingMachine, ICraftingCPU target,
            boolean prioritizePower, IActionSource src, CallbackInfoReturnable<ICraftingSubmitResult> callback) {
        if (requestingMachine instanceof ForceCraftingRequester forceRequester
                && forceRequester.pelvetia$canForceStartCrafting(job)) {
            callback.setReturnValue(pelvetia$submitJob(job, requestingMachine, target, prioritizePower, src, true));
        } else if (!job.missingItems().isEmpty()) {
            callback.setReturnValue(CraftingSubmitResult.INCOMPLETE_PLAN);
        } else if (requestingMachine == null && !PELVETIA_SKIP_MERGE.get()) {
            // Null for simulations or when no CPU accepts the merge, and then the original method
            // submits normally.
            CraftingCPUCluster mergeCpu = this.pelvetia$findMergeCpu(job, target, src);
            if (mergeCpu != null) {
                callback.setReturnValue(((ForceCraftingCpuCluster) mergeCpu).pelvetia$mergeJob(this.grid, job, src));
            }
        }
    }

    @Override
    public ICraftingSubmitResult pelvetia$submitJob(ICraftingPlan job, ICraftingRequester requestingMachine,
            ICraftingCPU target, boolean prioritizePower, IActionSource source, boolean forceStart, boolean skipMerge) {
        // Example: forceStart true with a requester that is not a ForceCraftingRequester becomes a
        // normal submission, while a null requester keeps forceStart true.
        if (forceStart && requestingMachine != null && !(requestingMachine instanceof ForceCraftingRequester forceRequester
                && forceRequester.pelvetia$canForceStartCrafting(job))) {
            forceStart = false;
        }

        // Missing items make a plan a simulation; only force start submits such a plan. Other
        // simulations are never submitted.
        if (forceStart ? job.simulation() && job.missingItems().isEmpty()
                : job.simulation() || !job.missingItems().isEmpty()) {
            // Example: with force start, a simulation that has no missing items is rejected and
            // one that has missing items passes; without force start, either one is rejected.
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }

        // Even when force-started, a plan with missing items needs at least one pattern or emitted
        // item, or it is rejected.
        if (!job.missingItems().isEmpty() && job.patternTimes().isEmpty() && job.emittedItems().isEmpty()) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }

        if (!forceStart) {
            if (requestingMachine == null && !skipMerge) {
                CraftingCPUCluster mergeCpu = this.pelvetia$findMergeCpu(job, target, source);
                if (mergeCpu != null) {
                    return ((ForceCraftingCpuCluster) mergeCpu).pelvetia$mergeJob(this.grid, job, source);
                }
            }

            // The original submitJob still runs the head injection, but the thread-local flag
            // stops its merge branch.
            return this.pelvetia$submitWithoutMerge(job, requestingMachine, target, prioritizePower, source);
        }

        // Force path: a chosen CPU is used directly, merging first if it can take the plan;
        // otherwise the plan merges into the best busy CPU or goes to a suitable free one.
        CraftingCPUCluster cpuCluster = null;
        if (target instanceof CraftingCPUCluster selected) {
            if (requestingMachine == null && !skipMerge
                    && ((ForceCraftingCpuCluster) selected).pelvetia$canMergeJob(job)) {
                return ((ForceCraftingCpuCluster) selected).pelvetia$mergeJob(this.grid, job, source);
            }

            cpuCluster = selected;
        } else {
            if (requestingMachine == null && !skipMerge) {
                cpuCluster = this.pelvetia$findMergeCpu(job, null, source);
                if (cpuCluster != null) {
                    return ((ForceCraftingCpuCluster) cpuCluster).pelvetia$mergeJob(this.grid, job, source);
                }
            }

            // Left empty when there was nothing to explain, which gives NO_CPU_FOUND instead of a
            // per-CPU reason.
            MutableObject<UnsuitableCpus> unsuitableCpusResult = new MutableObject<>();
            cpuCluster = this.findSuitableCraftingCPU(job, prioritizePower, source, unsuitableCpusResult);
            if (cpuCluster == null) {
                UnsuitableCpus unsuitableCpus = unsuitableCpusResult.getValue();
                return unsuitableCpus == null
                        ? CraftingSubmitResult.NO_CPU_FOUND
                        : CraftingSubmitResult.noSuitableCpu(unsuitableCpus);
            }
        }

        // The last flag is true, matching force start on this path.
        return ((ForceCraftingCpuCluster) cpuCluster).pelvetia$submitJob(this.grid, job, source, requestingMachine, true);
    }

    @Override
    public boolean pelvetia$canMergeJob(ICraftingPlan job, IActionSource source) {
        // Checks every CPU on the grid with no chosen target; always false for simulations.
        return this.pelvetia$findMergeCpu(job, null, source) != null;
    }

    @Override
    public long pelvetia$getCraftingCpuStateChangeTick() {
        return this.lastProcessedCraftingLogicChangeTick;
    }

    @Override
    public synchronized long pelvetia$getProviderRevision() {
        // Calls the snapshot builder first so that the revision matches the current providers;
        // both methods hold the same lock.
        pelvetia$getPlanningSnapshot();
        return pelvetia$providerRevision;
    }

    @Override
    public IGrid pelvetia$getIntrospectionGrid() {
        return this.grid;
    }

    @Override
    public synchronized CraftingServiceExtensionRegistry.State pelvetia$getPlannerState() {
        if (pelvetia$plannerState == null) {
            pelvetia$plannerState = CraftingServiceExtensionRegistry.createState();
        }
        return pelvetia$plannerState;
    }

    @Override
    public List<ICraftingProvider> pelvetia$getProvidersSnapshot(IPatternDetails pattern) {
        // Copied into an immutable list, so later provider changes on the grid do not show in a
        // snapshot that already holds this list.
        return ImmutableList.copyOf(((CraftingService) (Object) this).getProviders(pattern));
    }

    /**
     * Reads the grid's patterns, emittable keys and providers. The snapshot and revision change
     * only when those do, so planners keep the same pattern instances until then.
     */
    @Override
    public synchronized CraftingPlanningSnapshot pelvetia$getPlanningSnapshot() {
        var service = (CraftingService) (Object) this;
        // Keeps the iteration order of the craftables. Keys whose pattern list is empty are left
        // out here but can still be in emittable.
        var patterns = new LinkedHashMap<AEKey, List<IPatternDetails>>();
        var emittable = new HashSet<AEKey>();
        for (AEKey key : service.getCraftables(what -> true)) {
            if (service.canEmitFor(key)) {
                emittable.add(key);
            }
            // The copy fixes the pattern list as it is now, so the later equals check compares
            // against values that cannot change.
            var forKey = List.copyOf(service.getCraftingFor(key));
            if (!forKey.isEmpty()) {
                patterns.put(key, forKey);
            }
        }
        // Keyed by identity, so a pattern object shared by several keys is looked up once, while
        // providerLists still records it once for each place it appears.
        var providers = new IdentityHashMap<IPatternDetails, List<ICraftingProvider>>();
        var providerLists = new ArrayList<List<ICraftingProvider>>();
        for (var forKey : patterns.values()) {
            for (var pattern : forKey) {
                providerLists.add(providers.computeIfAbsent(pattern, this::pelvetia$getProvidersSnapshot));
            }
        }
        // Map and set equality ignore order, but providerLists is ordered, following the pattern
        // map. The first call always rebuilds, because pelvetia$plannedPatterns starts null.
        List<Object> planned = List.of(patterns, emittable, providerLists);
        if (!planned.equals(pelvetia$plannedPatterns)) {
            var info = new IdentityHashMap<ICraftingProvider, CraftingPlanningSnapshot.ProviderInfo>();
            for (IGridNode node : this.grid.getNodes()) {
                // Machines are grouped as the host's pattern terminals group them.
                if (node.getService(ICraftingProvider.class) instanceof ICraftingProvider provider
                        && node.getOwner() instanceof PatternContainer container) {
                    // putIfAbsent keeps the first node seen, so a provider reachable from several
                    // nodes takes its group and location from the first one in grid node order.
                    info.putIfAbsent(provider, CraftingPlanningSnapshot.providerInfo(container.getTerminalGroup(),
                            CraftingSupplierLocator.resolveLocation(node)));
                }
            }
            pelvetia$plannedPatterns = planned;
            pelvetia$planningSnapshot = new CraftingPlanningSnapshot(patterns, emittable, providers, info);
            // Example: a revision of 3 stays 3 while the grid's patterns stay equal, and becomes 4
            // after a pattern is added.
            pelvetia$providerRevision++;
        }
        return pelvetia$planningSnapshot;
    }

    @Unique
    private CraftingCPUCluster pelvetia$findMergeCpu(ICraftingPlan job, ICraftingCPU target, IActionSource source) {
        // Simulations never merge.
        if (job.simulation()) {
            return null;
        }

        if (target instanceof CraftingCPUCluster selected) {
            return ((ForceCraftingCpuCluster) selected).pelvetia$canMergeJob(job) ? selected : null;
        }

        // Returns null when the selector finds no CPU cluster for the plan.
        return CraftingCpuMergeSelector.findBest(((CraftingServiceAccessor) this).pelvetia$getCraftingCpuClusters(), job, source);
    }

    @Unique
    private ICraftingSubmitResult pelvetia$submitWithoutMerge(ICraftingPlan job, ICraftingRequester requestingMachine,
            ICraftingCPU target, boolean prioritizePower, IActionSource source) {
        // The flag lives per thread, and remove in finally clears it even if submission throws, so
        // later calls on this thread can merge again.
        PELVETIA_SKIP_MERGE.set(true);
        try {
            return ((CraftingService) (Object) this).submitJob(job, requestingMachine, target, prioritizePower, source);
        } finally {
            PELVETIA_SKIP_MERGE.remove();
        }
    }
}
