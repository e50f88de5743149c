// Stand-in for AE2's running crafting job: tasks left, awaited items, final output and link, as NBT.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a running job's state, meaning the runs left per pattern, the awaited items, the final
 * output, its remaining amount and the link, and saves all but the link to NBT. The playerId
 * argument is dropped, unlike AE2, which keeps it with the job.
 */
public class ExecutingCraftingJob {
    final ListCraftingInventory waitingFor;
    final ElapsedTimeTracker timeTracker;
    // Pattern -> runs left, in the order the tasks are saved.
    final Map<IPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
    GenericStack finalOutput;
    long remainingAmount;
    boolean suspended;
    final CraftingLink link;

    ExecutingCraftingJob(ICraftingPlan plan, CraftingDifferenceListener postCraftingDifference, CraftingLink link,
            @Nullable Integer playerId) {
        this.finalOutput = plan.finalOutput();
        this.remainingAmount = finalOutput.amount();
        this.waitingFor = new ListCraftingInventory(postCraftingDifference::onCraftingDifference);
        this.timeTracker = new ElapsedTimeTracker();
        // What the plan emits is awaited from the start; pattern outputs once they are pushed.
        for (var entry : plan.emittedItems()) {
            waitingFor.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
            timeTracker.addMaxItems(entry.getLongValue(), entry.getKey().getType());
        }
        for (var entry : plan.patternTimes().entrySet()) {
            tasks.put(entry.getKey(), new TaskProgress(entry.getValue()));
            for (var output : entry.getKey().getOutputs()) {
                timeTracker.addMaxItems(output.amount() * entry.getValue() * output.what().getAmountPerUnit(),
                        output.what().getType());
            }
        }
        this.link = link;
    }

    // A reloaded job has no requester to return to: its link is standalone.
    ExecutingCraftingJob(CompoundTag data, HolderLookup.Provider registries, CraftingDifferenceListener postCraftingDifference,
            CraftingCpuLogic cpu) {
        // The link is made anew rather than read back from NBT as AE2 does, so no requester is
        // ever linked to a reloaded job.
        this.link = new CraftingLink(null, cpu.cluster);
        this.finalOutput = GenericStack.readTag(registries, data.getCompound("finalOutput"));
        this.remainingAmount = data.getLong("remainingAmount");
        this.suspended = data.getBoolean("suspended");
        this.waitingFor = new ListCraftingInventory(postCraftingDifference::onCraftingDifference);
        waitingFor.readFromNBT(data.getList("waitingFor", Tag.TAG_COMPOUND), registries);
        this.timeTracker = new ElapsedTimeTracker(data.getCompound("timeTracker"));
        var savedTasks = data.getList("tasks", Tag.TAG_COMPOUND);
        for (int i = 0; i < savedTasks.size(); i++) {
            var item = savedTasks.getCompound(i);
            var pattern = PatternDetailsHelper.decodePattern(AEItemKey.fromTag(registries, item), cpu.cluster.getLevel());
            if (pattern != null) {
                tasks.put(pattern, new TaskProgress(item.getLong("#craftingProgress")));
            }
        }
    }

    CompoundTag writeToNBT(HolderLookup.Provider registries) {
        var data = new CompoundTag();
        data.put("finalOutput", GenericStack.writeTag(registries, finalOutput));
        data.putLong("remainingAmount", remainingAmount);
        data.putBoolean("suspended", suspended);
        data.put("waitingFor", waitingFor.writeToNBT(registries));
        data.put("timeTracker", timeTracker.writeToNBT());
        var savedTasks = new ListTag();
        for (var entry : tasks.entrySet()) {
            var item = entry.getKey().getDefinition().toTag(registries);
            item.putLong("#craftingProgress", entry.getValue().value);
            savedTasks.add(item);
        }
        data.put("tasks", savedTasks);
        return data;
    }

    @FunctionalInterface
    interface CraftingDifferenceListener {
        void onCraftingDifference(AEKey what);
    }

    static class TaskProgress {
        long value;

        TaskProgress(long value) {
            this.value = value;
        }
    }
}
