/*
 * Extends the executing crafting job with extra state: a separate pseudo inventory, temporary
 * pseudo crafting providers, merged task counts, plan-size and final-output totals, and either a
 * dispatch order or lazily built seed reservations. One constructor hook builds this state from a
 * fresh plan through pelvetia$importPlan. For the NBT constructor, saved pseudo flags are queued
 * first, the task-decode redirect consumes them in order, and a tail hook then reads the rest; the
 * writeToNBT hook writes the matching keys. pelvetia$mergePlan folds a further plan with the same
 * final output into the running job, adjusting the shadowed fields, the time tracker and the task
 * counts together.
 */
package com.pelvetia.mixins.force;

import static com.pelvetia.crafting.PseudoPatternDetails.isPseudo;
import static com.pelvetia.crafting.PseudoPatternDetails.unwrap;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ElapsedTimeTracker;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;

import com.pelvetia.crafting.CraftingCompatibilityRegistry;
import com.pelvetia.crafting.CraftingDispatchOrder;
import com.pelvetia.crafting.CraftingPlan;
import com.pelvetia.crafting.CraftingSeedReservations;
import com.pelvetia.crafting.CraftingTaskMapView;
import com.pelvetia.crafting.ExecutingCraftingJobExtension;
import com.pelvetia.crafting.ExecutingCraftingJobNbt;
import com.pelvetia.crafting.ExecutingCraftingJobState;
import com.pelvetia.crafting.ExecutingCraftingTaskExtension;
import com.pelvetia.crafting.MergedCraftingTask;
import com.pelvetia.crafting.MergedPlanDelta;
import com.pelvetia.crafting.PseudoPatternDetails;
import com.pelvetia.crafting.TemporaryProviderPlan;
import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;
import com.pelvetia.force.ForceCraftingPlanView;
import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies to ExecutingCraftingJob and adds ExecutingCraftingJobExtension to it, so a job can be
 * cast to that interface to reach the state kept here.
 */
@Mixin(ExecutingCraftingJob.class)
public abstract class ExecutingCraftingJobMixin implements ExecutingCraftingJobExtension {
    /**
     * The job's waiting list; pelvetia$mergePlan inserts the new plan's emitted and leftover items
     * into it.
     */
    @Shadow
    @Final
    ListCraftingInventory waitingFor;

    /**
     * pelvetia$mergePlan raises its maximum item counts through ElapsedTimeTrackerAccessor for
     * every waiting and output delta it adds.
     */
    @Shadow
    @Final
    ElapsedTimeTracker timeTracker;

    /**
     * Base task map. writeToNBT pairs its key iteration order with the saved "tasks" list to
     * attach pseudo flags.
     */
    @Shadow
    @Final
    Map<IPatternDetails, ?> tasks;

    /**
     * Reassigned by pelvetia$mergePlan to carry the summed final-output amount under the same key.
     */
    @Shadow
    GenericStack finalOutput;

    /**
     * Outstanding final-output amount; it is the numerator of pelvetia$estimateRemainingPlanBytes.
     */
    @Shadow
    long remainingAmount;

    @Shadow
    boolean suspended;

    /**
     * Created in both constructor hooks, so pelvetia$clearExtendedState and writeToNBT can use it
     * without a null check. Its change listener does nothing.
     */
    @Unique
    private ListCraftingInventory pelvetia$pseudoInventory;

    /**
     * Keyed by the unwrapped pattern definition, so a pseudo and a plain pattern with the same
     * definition share one entry. A later put for that definition replaces the earlier provider.
     */
    @Unique
    private final Map<AEItemKey, TemporaryPseudoCraftingProvider> pelvetia$temporaryProviders =
            new HashMap<>();

    /**
     * Tasks added by merged plans whose pattern matched no existing task, each holding its own
     * progress count.
     */
    @Unique
    private final Map<IPatternDetails, MergedCraftingTask> pelvetia$mergedTasks =
            new HashMap<>();

    /**
     * Created on first use by pelvetia$tasks and kept for the job's lifetime.
     */
    @Unique
    private Map<IPatternDetails, Object> pelvetia$taskView;

    @Unique
    private long pelvetia$remainingIntermediateFinalOutput;

    /**
     * Plan size. It is summed with saturation on merge and scaled by
     * pelvetia$estimateRemainingPlanBytes.
     */
    @Unique
    private long pelvetia$planBytes;

    /**
     * Final-output amount across all plans imported or merged so far; it is the denominator of the
     * bytes estimate.
     */
    @Unique
    private long pelvetia$totalFinalOutputAmount;

    /**
     * Pseudo flags queued by the NBT constructor hook. It is non-null only while that constructor
     * runs and is cleared at its tail.
     */
    @Unique
    private ArrayDeque<Boolean> pelvetia$decodedTaskPseudo;

    /**
     * Used only when there is no dispatch order and more than one task. It is reset to null
     * whenever the task set may change.
     */
    @Unique
    private CraftingSeedReservations pelvetia$reservations;

    /**
     * A null value means no dispatch order: pelvetia$dispatchLimit passes counts through unchanged
     * and seed protection falls back to reservations.
     */
    @Unique
    private CraftingDispatchOrder pelvetia$dispatch;

    /**
     * Finds the key in taskView that has the same definition and the same pseudo flag as desired,
     * returning the first one in iteration order or null. Matching by definition lets a freshly
     * decoded or newly planned pattern resolve to the key object the job already uses, in a linear
     * scan over all keys.
     */
    @Unique
    private static IPatternDetails pelvetia$findCanonicalTaskPattern(
            Map<IPatternDetails, ?> taskView,
            IPatternDetails desired) {
        var desiredPseudo = CraftingCompatibilityRegistry.isPseudo(desired);
        var desiredDefinition = desired.getDefinition();

        for (var existing : taskView.keySet()) {
            if (existing.getDefinition().equals(desiredDefinition)
                    && CraftingCompatibilityRegistry.isPseudo(existing) == desiredPseudo) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Runs after the plan constructor has finished, so the base fields are already set when the
     * plan is imported.
     */
    @Inject(method = "<init>(Lappeng/api/networking/crafting/ICraftingPlan;Lappeng/crafting/execution/ExecutingCraftingJob$CraftingDifferenceListener;Lappeng/crafting/CraftingLink;Ljava/lang/Integer;)V",
            at = @At("TAIL"),
            require = 1)
    private void pelvetia$initializePlanState(ICraftingPlan plan,
                                            @SuppressWarnings("unused") @Coerce Object listener,
                                            CraftingLink link,
                                            Integer playerId,
                                            CallbackInfo ci) {
        this.pelvetia$pseudoInventory = new ListCraftingInventory(inv -> {
        });
        // Sets the dispatch order, byte and output totals, intermediate amount and temporary
        // providers from the plan.
        pelvetia$importPlan(plan);
    }

    // Collects the saved pseudo flags in task order before the constructor decodes the tasks.
    @Inject(method = "<init>(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lappeng/crafting/execution/ExecutingCraftingJob$CraftingDifferenceListener;Lappeng/crafting/execution/CraftingCpuLogic;)V",
            at = @At(value = "INVOKE", target = "Ljava/lang/Object;<init>()V", shift = At.Shift.AFTER),
            require = 1)
    private void pelvetia$prepareTaskPseudoDecode(CompoundTag data,
                                                HolderLookup.Provider registries,
                                                @SuppressWarnings("unused") @Coerce Object listener,
                                                CraftingCpuLogic cpu,
                                                CallbackInfo ci) {
        // The injection point sits just after the Object super call, so the queue is filled before
        // the constructor body makes any decodePattern call.
        this.pelvetia$decodedTaskPseudo = new ArrayDeque<>();
        // A saved task entry without the flag reads as false through getBoolean, so it decodes as
        // a plain pattern.
        var tasks = data.getList("tasks", Tag.TAG_COMPOUND);
        for (var i = 0; i < tasks.size(); i++) {
            this.pelvetia$decodedTaskPseudo.add(tasks.getCompound(i).getBoolean(ExecutingCraftingJobNbt.PSEUDO));
        }
    }

    // Wraps each decoded task pattern as pseudo when its saved flag says so.
    @Redirect(method = "<init>(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lappeng/crafting/execution/ExecutingCraftingJob$CraftingDifferenceListener;Lappeng/crafting/execution/CraftingCpuLogic;)V",
            at = @At(value = "INVOKE",
                    target = "Lappeng/api/crafting/PatternDetailsHelper;decodePattern(Lappeng/api/stacks/AEItemKey;Lnet/minecraft/world/level/Level;)Lappeng/api/crafting/IPatternDetails;"),
            require = 1)
    private IPatternDetails pelvetia$decodeTaskWithPseudoState(AEItemKey what, Level level) {
        // Each decode consumes one queued flag, so the flags line up with tasks only while decodes
        // happen once per saved entry, in list order.
        var details = PatternDetailsHelper.decodePattern(what, level);
        // Once the queue is null or empty, any further decode stays plain.
        var pseudo = this.pelvetia$decodedTaskPseudo != null
                && !this.pelvetia$decodedTaskPseudo.isEmpty()
                && this.pelvetia$decodedTaskPseudo.removeFirst();
        // A flag is consumed even when decoding fails, which keeps the flags after it aligned; a
        // null result is returned as is.
        return pseudo && details != null ? PseudoPatternDetails.wrap(details) : details;
    }

    @Inject(method = "<init>(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lappeng/crafting/execution/ExecutingCraftingJob$CraftingDifferenceListener;Lappeng/crafting/execution/CraftingCpuLogic;)V",
            at = @At("TAIL"),
            require = 1)
    private void pelvetia$readExtendedState(CompoundTag data,
                                          HolderLookup.Provider registries,
                                          @SuppressWarnings("unused") @Coerce Object listener,
                                          CraftingCpuLogic cpu,
                                          CallbackInfo ci) {
        this.pelvetia$pseudoInventory = new ListCraftingInventory(inv -> {
        });
        // Restores the pseudo inventory from its own list key. The no-op listener again means its
        // changes are not reported.
        this.pelvetia$pseudoInventory.readFromNBT(data.getList(ExecutingCraftingJobNbt.PSEUDO_INVENTORY, Tag.TAG_COMPOUND), registries);
        this.pelvetia$decodedTaskPseudo = null;
        // The level needed to decode patterns comes from the CPU's cluster, read through the
        // accessor.
        var level = ((CraftingCpuLogicAccessor) cpu).pelvetia$getCluster().getLevel();

        // Entries whose key or pattern fails to decode are skipped, dropping their saved progress,
        // while the rest load.
        var mergedTasks = data.getList(ExecutingCraftingJobNbt.MERGED_TASKS, Tag.TAG_COMPOUND);
        for (var i = 0; i < mergedTasks.size(); i++) {
            var item = mergedTasks.getCompound(i);
            var key = AEItemKey.fromTag(registries, item);
            var decoded = key == null ? null : PatternDetailsHelper.decodePattern(key, level);
            if (decoded != null) {
                if (item.getBoolean(ExecutingCraftingJobNbt.PSEUDO)) {
                    decoded = PseudoPatternDetails.wrap(decoded);
                }
                // Restores the saved progress as the merged task's count, keyed by the decoded and
                // possibly pseudo-wrapped pattern.
                this.pelvetia$mergedTasks.put(decoded, new MergedCraftingTask(item.getLong(ExecutingCraftingJobNbt.CRAFTING_PROGRESS)));
            }
        }

        // Each counter falls back to a default when its key is absent from the tag.
        this.pelvetia$remainingIntermediateFinalOutput = ExecutingCraftingJobNbt.readLongOrDefault(
                data, ExecutingCraftingJobNbt.REMAINING_INTERMEDIATE_FINAL_OUTPUT, 0L);
        this.pelvetia$planBytes = ExecutingCraftingJobNbt.readLongOrDefault(data, ExecutingCraftingJobNbt.PLAN_BYTES, 0L);
        // The total defaults to the current final-output amount, or 0 if there is no final output,
        // so the bytes estimate still has a denominator.
        this.pelvetia$totalFinalOutputAmount = ExecutingCraftingJobNbt.readLongOrDefault(
                data,
                ExecutingCraftingJobNbt.TOTAL_FINAL_OUTPUT_AMOUNT,
                this.finalOutput == null ? 0L : this.finalOutput.amount());

        // Temporary patterns are stored without a pseudo flag; pelvetia$addTemporaryPattern
        // re-wraps each one as pseudo.
        var temporaryPatterns = data.getList(ExecutingCraftingJobNbt.TEMPORARY_PATTERNS, Tag.TAG_COMPOUND);
        for (var i = 0; i < temporaryPatterns.size(); i++) {
            var key = AEItemKey.fromTag(registries, temporaryPatterns.getCompound(i));
            var pattern = key == null ? null : PatternDetailsHelper.decodePattern(key, level);
            if (pattern != null) {
                pelvetia$addTemporaryPattern(pattern);
            }
        }

        // Dispatch indices refer to the "pelvetia$dispatchPatterns" list. That list was written in
        // pelvetia$tasks() key order, so it must be rebuilt in the same order.
        if (data.contains("pelvetia$dispatchOrder", Tag.TAG_LIST)) {
            // Unlike the merged and temporary lists, an undecodable entry here throws, because
            // skipping it would shift every later index.
            var savedPatterns = data.getList("pelvetia$dispatchPatterns", Tag.TAG_COMPOUND);
            var patterns = new ArrayList<IPatternDetails>();
            var taskView = pelvetia$tasks();
            for (var i = 0; i < savedPatterns.size(); i++) {
                var item = savedPatterns.getCompound(i);
                var key = AEItemKey.fromTag(registries, item);
                var pattern = key == null ? null : PatternDetailsHelper.decodePattern(key, level);
                if (pattern == null) {
                    throw new IllegalArgumentException("Unknown pattern in crafting dispatch order");
                }
                if (item.getBoolean(ExecutingCraftingJobNbt.PSEUDO)) {
                    pattern = PseudoPatternDetails.wrap(pattern);
                }
                // Substitutes the existing task key when there is one, so the dispatch order and
                // the progress lookup below refer to the same key objects as the task view.
                var existing = pelvetia$findCanonicalTaskPattern(taskView, pattern);
                patterns.add(existing == null ? pattern : existing);
            }
            // Progress for a pattern with no task reads as 0.
            this.pelvetia$dispatch = CraftingDispatchOrder.readFromNBT(
                    data.getList("pelvetia$dispatchOrder", Tag.TAG_COMPOUND),
                    patterns,
                    pattern -> {
                        var task = (ExecutingCraftingTaskExtension) taskView.get(pattern);
                        return task == null ? 0L : task.pelvetia$getValue();
                    });
        }
    }

    /**
     * Edits the tag the base writeToNBT returns, then sets that same tag back as the result.
     */
    @Inject(method = "writeToNBT",
            at = @At("RETURN"),
            cancellable = true,
            require = 1)
    private void pelvetia$writeExtendedState(HolderLookup.Provider registries,
                                           CallbackInfoReturnable<CompoundTag> cir) {
        var data = cir.getReturnValue();
        data.put(ExecutingCraftingJobNbt.PSEUDO_INVENTORY, this.pelvetia$pseudoInventory.writeToNBT(registries));
        data.putLong(ExecutingCraftingJobNbt.REMAINING_INTERMEDIATE_FINAL_OUTPUT, this.pelvetia$remainingIntermediateFinalOutput);
        data.putLong(ExecutingCraftingJobNbt.PLAN_BYTES, this.pelvetia$planBytes);
        data.putLong(ExecutingCraftingJobNbt.TOTAL_FINAL_OUTPUT_AMOUNT, this.pelvetia$totalFinalOutputAmount);

        // The i-th key's pseudo flag goes onto the i-th saved entry. This matches only while the
        // base writer emits tasks in this same key order; the loop stops at the shorter of the
        // two.
        var saved = data.getList("tasks", Tag.TAG_COMPOUND);
        var taskKeys = this.tasks.keySet().iterator();
        for (var i = 0; i < saved.size() && taskKeys.hasNext(); i++) {
            saved.getCompound(i).putBoolean(ExecutingCraftingJobNbt.PSEUDO, isPseudo(taskKeys.next()));
        }

        var mergedSaved = new ListTag();
        for (var entry : this.pelvetia$mergedTasks.entrySet()) {
            // Stores the plain definition with a separate pseudo flag, which the reader uses to
            // re-wrap the pattern.
            var item = unwrap(entry.getKey()).getDefinition().toTag(registries);
            item.putLong(ExecutingCraftingJobNbt.CRAFTING_PROGRESS, entry.getValue().pelvetia$getValue());
            item.putBoolean(ExecutingCraftingJobNbt.PSEUDO, isPseudo(entry.getKey()));
            mergedSaved.add(item);
        }
        data.put(ExecutingCraftingJobNbt.MERGED_TASKS, mergedSaved);
        var temporarySaved = new ListTag();
        for (var provider : this.pelvetia$temporaryProviders.values()) {
            // No pseudo flag is written, because pelvetia$addTemporaryPattern always wraps on load.
            temporarySaved.add(unwrap(provider.pattern()).getDefinition().toTag(registries));
        }
        data.put(ExecutingCraftingJobNbt.TEMPORARY_PATTERNS, temporarySaved);
        if (this.pelvetia$dispatch != null) {
            // Snapshots the task view's keys in iteration order. The reader rebuilds this list in
            // the same order, so the indices written through indexOf resolve back to the same
            // patterns; each indexOf call is a linear scan.
            var patterns = new ArrayList<>(pelvetia$tasks().keySet());
            var patternNbt = new ListTag();
            for (var pattern : patterns) {
                var item = unwrap(pattern).getDefinition().toTag(registries);
                item.putBoolean(ExecutingCraftingJobNbt.PSEUDO, isPseudo(pattern));
                patternNbt.add(item);
            }
            data.put("pelvetia$dispatchPatterns", patternNbt);
            data.put("pelvetia$dispatchOrder", this.pelvetia$dispatch.writeToNBT(patterns::indexOf));
        }
        cir.setReturnValue(data);
    }

    @Override
    public ListCraftingInventory pelvetia$pseudoInventory() {
        return this.pelvetia$pseudoInventory;
    }

    @Override
    public Map<AEItemKey, TemporaryPseudoCraftingProvider> pelvetia$temporaryProviders() {
        return this.pelvetia$temporaryProviders;
    }

    /**
     * Returns a view built over the base tasks and the merged tasks. Because it is created once
     * over those same map objects, clearing either map in place does not require a new view.
     */
    @Override
    public Map<IPatternDetails, ?> pelvetia$tasks() {
        if (this.pelvetia$taskView == null) {
            this.pelvetia$taskView = new CraftingTaskMapView(this.tasks, this.pelvetia$mergedTasks);
        }
        return this.pelvetia$taskView;
    }

    @Override
    public Map<IPatternDetails, MergedCraftingTask> pelvetia$mergedTasks() {
        return this.pelvetia$mergedTasks;
    }

    /**
     * An existing dispatch order always takes precedence. Otherwise, with zero or one task in
     * total, inv is returned unchanged and no reservations are built; with more tasks, protection
     * goes through the lazily built reservations.
     */
    @Override
    public ICraftingInventory pelvetia$protectSeeds(IPatternDetails pattern, ICraftingInventory inv) {
        if (this.pelvetia$dispatch != null) {
            return this.pelvetia$dispatch.protect(pattern, inv);
        }
        if (this.tasks.size() + this.pelvetia$mergedTasks.size() <= 1) {
            return inv;
        }
        // Reservations are built lazily from the current task set. pelvetia$mergePlan and
        // pelvetia$clearExtendedState reset them to null so they are rebuilt.
        if (this.pelvetia$reservations == null) {
            // Reservations are computed from every task in the view, with each task's progress as
            // its value and 0 for a missing task.
            var tasks = pelvetia$tasks();
            this.pelvetia$reservations = new CraftingSeedReservations(
                    tasks.keySet(),
                    task -> {
                        var value = (ExecutingCraftingTaskExtension) tasks.get(task);
                        return value == null ? 0L : value.pelvetia$getValue();
                    });
        }
        return this.pelvetia$reservations.protect(pattern, inv);
    }

    @Override
    public int pelvetia$dispatchLimit(IPatternDetails pattern, int remaining) {
        // Without a dispatch order, the full remaining count is allowed.
        return this.pelvetia$dispatch == null ? remaining : this.pelvetia$dispatch.limit(pattern, remaining);
    }

    @Override
    public void pelvetia$dispatchAccepted(IPatternDetails pattern, int count) {
        // With no dispatch order there is nothing to record, so an accepted count is ignored.
        if (this.pelvetia$dispatch != null) {
            this.pelvetia$dispatch.accepted(pattern, count);
        }
    }

    /**
     * All deltas and the overflow-checked sums are computed before any field changes, so a
     * mismatched output or an ArithmeticException from addExact leaves the job as it was. Changes
     * are then applied to the dispatch order, the totals and final output, the temporary
     * providers, the waiting list and time tracker, and finally the task counts.
     */
    @Override
    public void pelvetia$mergePlan(ICraftingPlan newPlan, KeyCounter remainingItems) {
        // Only the keys are compared; the two amounts may differ.
        if (!this.finalOutput.what().equals(newPlan.finalOutput().what())) {
            throw new IllegalArgumentException("Cannot merge crafting jobs with different final outputs");
        }

        // Collected in a local map and added only at commit time. The unwrap-then-wrap step and
        // the definition key match pelvetia$addTemporaryPattern.
        var addedTemporaryProviders = new HashMap<AEItemKey, TemporaryPseudoCraftingProvider>();
        if (newPlan instanceof TemporaryProviderPlan tempPlan) {
            for (var provider : tempPlan.pelvetia$temporaryProviders()) {
                for (var pattern : provider.getAvailablePatterns()) {
                    var pseudo = PseudoPatternDetails.wrap(unwrap(pattern));
                    addedTemporaryProviders.put(unwrap(pseudo).getDefinition(),
                            new TemporaryPseudoCraftingProvider(pseudo));
                }
            }
        }

        // Both the new plan's emitted items and the leftover items become waiting entries, and
        // each also raises the time tracker's maximum for its key type.
        var waitingDeltas = new ArrayList<MergedPlanDelta.Waiting>();
        for (var entry : newPlan.emittedItems()) {
            waitingDeltas.add(new MergedPlanDelta.Waiting(entry.getKey(), entry.getLongValue(), entry.getKey().getType()));
        }
        for (var entry : remainingItems) {
            waitingDeltas.add(new MergedPlanDelta.Waiting(entry.getKey(), entry.getLongValue(), entry.getKey().getType()));
        }

        var patternTimes = newPlan.patternTimes();
        var taskDeltas = new ArrayList<MergedPlanDelta.Task>(patternTimes.size());
        // A fastutil map is read through its primitive long entries to avoid boxing; the else
        // branch builds the same deltas from boxed entries.
        if (patternTimes instanceof Object2LongMap<?> longMap) {
            for (var entry : longMap.object2LongEntrySet()) {
                var pattern = (IPatternDetails) entry.getKey();
                var times = entry.getLongValue();
                var outputs = pattern.getOutputs();
                var outputDeltas = new ArrayList<MergedPlanDelta.Output>(outputs.size());
                for (var output : outputs) {
                    // Output amount = output.amount × (times × amountPerUnit), saturating at
                    // Long.MAX_VALUE instead of wrapping. For example, amount 250, times 2 and
                    // 1000 per unit give 250 × 2000 = 500000.
                    var amount = LongMath.saturatedMultiply(
                            output.amount(),
                            LongMath.saturatedMultiply(times, output.what().getAmountPerUnit()));
                    outputDeltas.add(new MergedPlanDelta.Output(amount, output.what().getType()));
                }
                taskDeltas.add(new MergedPlanDelta.Task(pattern, times, List.copyOf(outputDeltas)));
            }
        } else {
            for (var entry : patternTimes.entrySet()) {
                var pattern = entry.getKey();
                var times = entry.getValue().longValue();
                var outputs = pattern.getOutputs();
                var outputDeltas = new ArrayList<MergedPlanDelta.Output>(outputs.size());
                for (var output : outputs) {
                    var amount = LongMath.saturatedMultiply(
                            output.amount(),
                            LongMath.saturatedMultiply(times, output.what().getAmountPerUnit()));
                    outputDeltas.add(new MergedPlanDelta.Output(amount, output.what().getType()));
                }
                taskDeltas.add(new MergedPlanDelta.Task(pattern, times, List.copyOf(outputDeltas)));
            }
        }

        var finalOutputKey = this.finalOutput.what();
        var addedFinalOutputAmount = newPlan.finalOutput().amount();
        // Both sums throw on overflow. For example, a total of 64 plus 32 added gives 96, and a
        // remaining amount of 10 plus 32 gives 42.
        var totalFinalOutputAmount = Math.addExact(
                this.pelvetia$totalFinalOutputAmount,
                addedFinalOutputAmount);
        var remainingAmount = Math.addExact(this.remainingAmount, addedFinalOutputAmount);
        var remainingIntermediate = this.pelvetia$remainingIntermediateFinalOutput;
        // Only a CraftingPlan adds intermediate output, computed from the leftover count of the
        // final-output key.
        if (newPlan instanceof CraftingPlan plan) {
            remainingIntermediate = Math.addExact(
                    remainingIntermediate,
                    plan.intermediateForSubmission(remainingItems.get(finalOutputKey)));
        }
        // An order is kept, or started, when the job already has one or the new plan produces a
        // non-empty one. When it is started here, the existing tasks go in unordered with their
        // current progress before the new plan is appended.
        if (this.pelvetia$dispatch != null || !CraftingDispatchOrder.forPlan(newPlan).isEmpty()) {
            if (this.pelvetia$dispatch == null) {
                var tasks = pelvetia$tasks();
                this.pelvetia$dispatch = new CraftingDispatchOrder(CraftingDispatchOrder.unordered(
                        tasks.keySet(),
                        pattern -> ((ExecutingCraftingTaskExtension) tasks.get(pattern)).pelvetia$getValue()));
            }
            this.pelvetia$dispatch.append(newPlan);
        }

        this.remainingAmount = remainingAmount;
        this.pelvetia$totalFinalOutputAmount = totalFinalOutputAmount;
        this.pelvetia$remainingIntermediateFinalOutput = remainingIntermediate;
        // The final output becomes the summed total under the same key, for example 96 in the case
        // above.
        this.finalOutput = new GenericStack(finalOutputKey, totalFinalOutputAmount);
        this.pelvetia$planBytes = LongMath.saturatedAdd(this.pelvetia$planBytes, newPlan.bytes());
        this.pelvetia$temporaryProviders.putAll(addedTemporaryProviders);

        for (var delta : waitingDeltas) {
            this.waitingFor.insert(delta.key(), delta.amount(), Actionable.MODULATE);
            ((ElapsedTimeTrackerAccessor) this.timeTracker).pelvetia$addMaxItems(delta.amount(), delta.type());
        }
        // The task set may change below, so the reservations are dropped and rebuilt on the next
        // pelvetia$protectSeeds call.
        this.pelvetia$reservations = null;
        var tasks = pelvetia$tasks();

        // Each planned pattern adds its times to the matching existing task, found by definition
        // and pseudo flag, or else to a new merged task starting at 0. For example, an existing
        // count of 5 plus 3 times gives 8.
        for (var delta : taskDeltas) {
            var canonicalPattern = pelvetia$findCanonicalTaskPattern(tasks, delta.pattern());
            var value = canonicalPattern == null
                    ? null
                    : (ExecutingCraftingTaskExtension) tasks.get(canonicalPattern);
            if (value == null) {
                canonicalPattern = delta.pattern();
                value = new MergedCraftingTask(0);
                this.pelvetia$mergedTasks.put(canonicalPattern, (MergedCraftingTask) value);
            }
            value.pelvetia$setValue(LongMath.saturatedAdd(value.pelvetia$getValue(), delta.times()));
            for (var output : delta.outputs()) {
                ((ElapsedTimeTrackerAccessor) this.timeTracker).pelvetia$addMaxItems(output.amount(), output.type());
            }
        }
    }

    /**
     * Scales the plan bytes by the fraction of output still outstanding: planBytes × remaining ÷
     * total. For example, 1000 bytes with 25 of 100 remaining gives 250. A non-empty plan never
     * reports 0: 3 bytes with 1 of 100 remaining gives 0, which is raised to 1. With a total of 0
     * or less, the full plan bytes are returned.
     */
    @Override
    public long pelvetia$estimateRemainingPlanBytes() {
        if (this.pelvetia$totalFinalOutputAmount <= 0) {
            return this.pelvetia$planBytes;
        }
        var estimate = LongMath.saturatedMultiply(this.pelvetia$planBytes, this.remainingAmount)
                / this.pelvetia$totalFinalOutputAmount;
        return Math.max(estimate, this.pelvetia$planBytes > 0 ? 1 : 0);
    }

    @Override
    public boolean pelvetia$isSuspended() {
        return this.suspended;
    }

    @Override
    public void pelvetia$importPlan(ICraftingPlan newPlan) {
        // For a force plan, the work below uses the delegate plan, and waiting is the force view's
        // waiting count for the final key minus what the delegate emits. For example, 10 waiting
        // and 4 emitted give 6; every other plan type uses 0.
        var waiting = 0L;
        if (newPlan instanceof ForceCraftingPlanView forcePlan) {
            var key = newPlan.finalOutput().what();
            newPlan = forcePlan.delegate();
            waiting = forcePlan.waitingFor().get(key) - newPlan.emittedItems().get(key);
        }
        var order = CraftingDispatchOrder.forPlan(newPlan);
        // A null order makes pelvetia$protectSeeds fall back to reservations and
        // pelvetia$dispatchLimit to no limit.
        this.pelvetia$dispatch = order.isEmpty() ? null : new CraftingDispatchOrder(order);
        // These assignments replace any earlier values instead of adding to them, unlike
        // pelvetia$mergePlan.
        this.pelvetia$planBytes = newPlan.bytes();
        this.pelvetia$totalFinalOutputAmount = newPlan.finalOutput().amount();
        this.pelvetia$remainingIntermediateFinalOutput =
                newPlan instanceof CraftingPlan plan
                        ? plan.intermediateForSubmission(waiting)
                        : 0;
        // Temporary patterns are added on top of any already present, with an entry for the same
        // definition being replaced.
        if (newPlan instanceof TemporaryProviderPlan tempPlan) {
            for (var provider : tempPlan.pelvetia$temporaryProviders()) {
                for (var pattern : provider.getAvailablePatterns()) {
                    pelvetia$addTemporaryPattern(pattern);
                }
            }
        }
    }

    /**
     * Looks up the temporary provider by the unwrapped definition and passes it, or null, to
     * preferTemporary with an empty-list supplier as the fallback.
     */
    @Override
    public Iterable<ICraftingProvider> pelvetia$getProviders(IPatternDetails pattern) {
        var temporaryProvider = this.pelvetia$temporaryProviders.get(unwrap(pattern).getDefinition());
        return ExecutingCraftingJobState.preferTemporary(temporaryProvider, List::of);
    }

    /**
     * Tests by definition, so the pseudo and plain forms of a pattern give the same answer.
     */
    @Override
    public boolean pelvetia$isTemporaryPattern(IPatternDetails pattern) {
        return this.pelvetia$temporaryProviders.containsKey(unwrap(pattern).getDefinition());
    }

    @Override
    public long pelvetia$getRemainingIntermediateFinalOutput() {
        return this.pelvetia$remainingIntermediateFinalOutput;
    }

    @Override
    public void pelvetia$setRemainingIntermediateFinalOutput(long remainingIntermediateFinalOutput) {
        this.pelvetia$remainingIntermediateFinalOutput = remainingIntermediateFinalOutput;
    }

    @Override
    public long pelvetia$getPlanBytes() {
        return this.pelvetia$planBytes;
    }

    @Override
    public long pelvetia$getTotalFinalOutputAmount() {
        return this.pelvetia$totalFinalOutputAmount;
    }

    @Override
    public long pelvetia$getRemainingAmount() {
        return this.remainingAmount;
    }

    /**
     * Writes the base job's remaining amount directly, which also changes the result of
     * pelvetia$estimateRemainingPlanBytes.
     */
    @Override
    public void pelvetia$setRemainingAmount(long remainingAmount) {
        this.remainingAmount = remainingAmount;
    }

    /**
     * Resets every added field to its empty state. The maps and inventory are cleared in place, so
     * the cached task view still wraps the same, now emptied, merged map; the base job's own
     * fields are left untouched.
     */
    @Override
    public void pelvetia$clearExtendedState() {
        this.pelvetia$reservations = null;
        this.pelvetia$dispatch = null;
        this.pelvetia$pseudoInventory.clear();
        this.pelvetia$temporaryProviders.clear();
        this.pelvetia$mergedTasks.clear();
        this.pelvetia$remainingIntermediateFinalOutput = 0;
        this.pelvetia$planBytes = 0;
        this.pelvetia$totalFinalOutputAmount = 0;
    }

    /**
     * Normalizes the pattern to a single pseudo wrapper and keys its provider by the plain
     * definition, replacing any provider already stored for that definition.
     */
    @Unique
    private void pelvetia$addTemporaryPattern(IPatternDetails pattern) {
        var pseudo = PseudoPatternDetails.wrap(unwrap(pattern));
        var provider = new TemporaryPseudoCraftingProvider(pseudo);
        this.pelvetia$temporaryProviders.put(unwrap(pseudo).getDefinition(), provider);
    }
}
