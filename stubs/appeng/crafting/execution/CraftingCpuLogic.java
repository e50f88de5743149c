// Stand-in for AE2's CPU logic: one job at a time, the CPU's inventory, submit, tick and NBT.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.hooks.ticking.TickHandler;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Runs at most one job per CPU: trySubmitJob moves the plan's used items from network storage into
 * the CPU's inventory and starts the job, and finishJob returns leftovers to the network. Crafting
 * steps here do nothing, so a job advances only through the mod's hooks.
 */
public class CraftingCpuLogic {
    final CraftingCPUCluster cluster;
    @Nullable
    private ExecutingCraftingJob job;
    private long lastModifiedOnTick = TickHandler.instance().getCurrentTick();
    private final ListCraftingInventory inventory = new ListCraftingInventory(this::postChange);

    public CraftingCpuLogic(CraftingCPUCluster cluster) {
        this.cluster = cluster;
    }

    public ICraftingSubmitResult trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource src,
            @Nullable ICraftingRequester requester) {
        if (job != null) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        if (cluster.getAvailableStorage() < plan.bytes()) {
            return CraftingSubmitResult.CPU_TOO_SMALL;
        }
        // The job starts only if the network still holds everything the plan uses.
        var storage = grid.getStorageService().getInventory();
        for (var entry : plan.usedItems()) {
            if (storage.extract(entry.getKey(), entry.getLongValue(), Actionable.SIMULATE, src) < entry.getLongValue()) {
                return CraftingSubmitResult.MISSING_INGREDIENT;
            }
        }
        for (var entry : plan.usedItems()) {
            inventory.insert(entry.getKey(), storage.extract(entry.getKey(), entry.getLongValue(), Actionable.MODULATE, src),
                    Actionable.MODULATE);
        }
        var link = new CraftingLink(requester, cluster);
        this.job = new ExecutingCraftingJob(plan, this::postChange, link, null);
        cluster.updateOutput(plan.finalOutput());
        cluster.markDirty();
        postChange(plan.finalOutput().what());
        return CraftingSubmitResult.successful(link);
    }

    public void tickCraftingLogic(IEnergyService energyService, CraftingService craftingService) {
        if (job != null && !job.suspended) {
            executeCrafting(cluster.getCoProcessors() + 1, craftingService, energyService, cluster.getLevel());
        }
    }

    // Never runs: the mod's HEAD hook always answers instead.
    public int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService, Level level) {
        // Returns 0 without pushing any pattern, unlike AE2, where this pushes up to maxPatterns
        // patterns to pattern providers and returns how many it pushed.
        return 0;
    }

    // Never runs: the mod's HEAD hook always answers instead.
    public long insert(AEKey what, long amount, Actionable type) {
        // Accepts nothing here, unlike AE2, where this takes the items the job is waiting for,
        // counts them off what it awaits and returns the amount it took.
        return 0;
    }

    public long getWaitingFor(AEKey template) {
        return job == null ? 0 : job.waitingFor.extract(template, Long.MAX_VALUE, Actionable.SIMULATE);
    }

    public void getAllWaitingFor(Set<AEKey> waitingFor) {
        if (job != null) {
            waitingFor.addAll(job.waitingFor.list.keySet());
        }
    }

    // What the tasks left will still produce.
    public long getPendingOutputs(AEKey template) {
        long pending = 0;
        if (job != null) {
            for (var task : job.tasks.entrySet()) {
                for (var output : task.getKey().getOutputs()) {
                    if (template.matches(output)) {
                        pending += output.amount() * task.getValue().value;
                    }
                }
            }
        }
        return pending;
    }

    // Everything the CPU holds, awaits or will still produce.
    public void getAllItems(KeyCounter out) {
        out.addAll(inventory.list);
        if (job != null) {
            out.addAll(job.waitingFor.list);
            for (var task : job.tasks.entrySet()) {
                for (var output : task.getKey().getOutputs()) {
                    out.add(output.what(), output.amount() * task.getValue().value);
                }
            }
        }
    }

    // Ends the job; whatever it left in the CPU goes back to the network.
    private void finishJob(boolean success) {
        if (job == null) {
            return;
        }
        job.link.markDone();
        job = null;
        var grid = cluster.getGrid();
        if (grid != null) {
            var left = new KeyCounter();
            left.addAll(inventory.list);
            for (var entry : left) {
                long stored = grid.getStorageService().getInventory().insert(entry.getKey(), entry.getLongValue(),
                        Actionable.MODULATE, cluster.getSrc());
                inventory.extract(entry.getKey(), stored, Actionable.MODULATE);
            }
        }
        lastModifiedOnTick = TickHandler.instance().getCurrentTick();
        cluster.markDirty();
    }

    public void setJobSuspended(boolean suspended) {
        if (job != null) {
            job.suspended = suspended;
            cluster.markDirty();
        }
    }

    public void cancel() {
        if (job != null) {
            finishJob(false);
            cluster.updateOutput(null);
        }
    }

    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        inventory.readFromNBT(data.getList("inventory", Tag.TAG_COMPOUND), registries);
        job = data.contains("job") ? new ExecutingCraftingJob(data.getCompound("job"), registries, this::postChange, this) : null;
        cluster.updateOutput(job == null ? null : new GenericStack(job.finalOutput.what(), job.remainingAmount));
    }

    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        data.put("inventory", inventory.writeToNBT(registries));
        if (job != null) {
            data.put("job", job.writeToNBT(registries));
        }
    }

    // Stamps the change for the crafting service's CPU state tick.
    void postChange(AEKey what) {
        lastModifiedOnTick = TickHandler.instance().getCurrentTick();
    }

    public ListCraftingInventory getInventory() {
        return inventory;
    }

    public boolean hasJob() {
        return job != null;
    }

    public long getLastModifiedOnTick() {
        return lastModifiedOnTick;
    }
}
