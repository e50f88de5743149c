// Stand-in for AE2's crafting service: the grid's patterns and CPUs, calculations and job submission.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.crafting.UnsuitableCpus;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.AEKeyFilter;
import appeng.crafting.CraftingCalculation;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.parts.automation.StorageLevelEmitterPart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.apache.commons.lang3.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;

public class CraftingService implements ICraftingService {
    // The calculation time a tick hands to each running calculation.
    private static final int CALCULATION_MILLIS = 50;

    private final IGrid grid;
    private final Set<CraftingCPUCluster> craftingCPUClusters = new LinkedHashSet<>();
    private final List<CraftingCalculation> calculations = new ArrayList<>();
    // The grid has plenty of power.
    private final IEnergyService energyService = (amount, mode, multiplier) -> amount;
    private long lastProcessedCraftingLogicChangeTick;

    public CraftingService(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src) {
        if (job.simulation()) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        var cpu = target instanceof CraftingCPUCluster selected ? selected : null;
        if (cpu == null) {
            var unsuitableCpus = new MutableObject<UnsuitableCpus>();
            cpu = findSuitableCraftingCPU(job, prioritizePower, src, unsuitableCpus);
            if (cpu == null) {
                return unsuitableCpus.getValue() == null ? CraftingSubmitResult.NO_CPU_FOUND
                        : CraftingSubmitResult.noSuitableCpu(unsuitableCpus.getValue());
            }
        }
        return cpu.getLogic().trySubmitJob(grid, job, src, requestingMachine);
    }

    // Preferred CPUs first; then the most co-processors when power has priority, else the smallest that fits.
    @Nullable
    private CraftingCPUCluster findSuitableCraftingCPU(ICraftingPlan job, boolean prioritizePower, IActionSource src,
            MutableObject<UnsuitableCpus> unsuitableCpus) {
        // Stand-in CPUs are never offline nor limited to some sources.
        int busy = 0, tooSmall = 0;
        var candidates = new ArrayList<CraftingCPUCluster>();
        for (var cpu : craftingCPUClusters) {
            if (cpu.getLogic().hasJob()) {
                busy++;
            } else if (cpu.getAvailableStorage() < job.bytes()) {
                tooSmall++;
            } else {
                candidates.add(cpu);
            }
        }
        if (candidates.isEmpty() && !craftingCPUClusters.isEmpty()) {
            unsuitableCpus.setValue(new UnsuitableCpus(0, busy, tooSmall, 0));
        }
        return candidates.stream().min(Comparator.comparing((CraftingCPUCluster cpu) -> !cpu.isPreferredFor(src))
                .thenComparingLong(cpu -> prioritizePower ? -cpu.getCoProcessors() : cpu.getAvailableStorage()))
                .orElse(null);
    }

    // CPUs join the service through their nodes.
    public void addNode(IGridNode gridNode, @Nullable CompoundTag savedData) {
        var cpu = gridNode.getService(CraftingCPUCluster.class);
        if (cpu != null) {
            craftingCPUClusters.add(cpu);
        }
    }

    /**
     * Only CPUs are recorded when a node joins, and savedData is ignored. AE2's service also
     * registers providers and requesters at that point, while this stub finds providers and level
     * emitters by scanning the grid's nodes on each call.
     */
    public void removeCpu(CraftingCPUCluster cpu) {
        craftingCPUClusters.remove(cpu);
    }

    /**
     * Built afresh from the grid's nodes on every call, where AE2 keeps its providers in a
     * registry updated as nodes join and leave. A pattern change in a provider therefore shows
     * here at once, with no re-registration step.
     */
    private List<ICraftingProvider> providers() {
        var providers = new ArrayList<ICraftingProvider>();
        for (var node : grid.getNodes()) {
            var provider = node.getService(ICraftingProvider.class);
            if (provider != null) {
                providers.add(provider);
            }
        }
        return providers;
    }

    public List<ICraftingProvider> getProviders(IPatternDetails pattern) {
        return providers().stream().filter(provider -> provider.getAvailablePatterns().contains(pattern)).toList();
    }

    @Override
    public Set<AEKey> getCraftables(AEKeyFilter filter) {
        var craftables = new LinkedHashSet<AEKey>();
        for (var provider : providers()) {
            for (var pattern : provider.getAvailablePatterns()) {
                pattern.getOutputs().forEach(output -> craftables.add(output.what()));
            }
        }
        for (var node : grid.getNodes()) {
            var emitter = node.getService(StorageLevelEmitterPart.class);
            if (emitter != null) {
                craftables.addAll(emitter.getEmitableItems());
            }
        }
        craftables.removeIf(what -> !filter.matches(what));
        return craftables;
    }

    @Override
    public Set<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        var patterns = new LinkedHashSet<IPatternDetails>();
        for (var provider : providers()) {
            for (var pattern : provider.getAvailablePatterns()) {
                if (pattern.getOutputs().stream().anyMatch(whatToCraft::matches)) {
                    patterns.add(pattern);
                }
            }
        }
        return patterns;
    }

    // Level emitters with a crafting card emit their key on request.
    public boolean canEmitFor(AEKey what) {
        for (var node : grid.getNodes()) {
            var emitter = node.getService(StorageLevelEmitterPart.class);
            if (emitter != null && emitter.getEmitableItems().contains(what)) {
                return true;
            }
        }
        return false;
    }

    // Whether a CPU still awaits the key.
    public boolean isRequesting(AEKey what) {
        return craftingCPUClusters.stream().anyMatch(cpu -> cpu.getLogic().getWaitingFor(what) > 0);
    }

    // Plans on a daemon thread that runs only in the slices the service's tick hands out.
    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
            AEKey what, long amount, CalculationStrategy strategy) {
        var calculation = new CraftingCalculation(level, grid, simRequester, new GenericStack(what, amount), strategy);
        var result = new CompletableFuture<ICraftingPlan>();
        var thread = new Thread(() -> calculation.compute(result), "Crafting calculation");
        thread.setDaemon(true);
        thread.start();
        calculations.add(calculation);
        return result;
    }

    // Items entering the network go first to the CPUs that await them; returns what they took.
    public long insertIntoCpus(AEKey what, long amount, Actionable mode) {
        long taken = 0;
        for (var cpu : craftingCPUClusters) {
            if (taken < amount) {
                taken += cpu.getLogic().insert(what, amount - taken, mode);
            }
        }
        return taken;
    }

    public void tick() {
        calculations.removeIf(calculation -> !calculation.simulateFor(CALCULATION_MILLIS));
        for (var cpu : craftingCPUClusters) {
            cpu.getLogic().tickCraftingLogic(energyService, this);
            lastProcessedCraftingLogicChangeTick = Math.max(lastProcessedCraftingLogicChangeTick,
                    cpu.getLogic().getLastModifiedOnTick());
        }
    }
}
