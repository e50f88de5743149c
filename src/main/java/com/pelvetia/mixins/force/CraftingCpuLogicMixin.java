/*
 * Replaces the crafting CPU's pattern pushing and item intake, and adds a job's merged tasks and
 * pseudo inventory to its waiting, pending and item queries. Jobs come in through the normal or
 * forced submit path, or are merged into a running job; in each case initial inputs are prepared
 * first and committed or rolled back by the outcome. Each crafting tick first returns held
 * standalone output to the network, then walks the job's tasks, pushing at most one pattern per
 * task to the first non-busy provider that accepts it. Expected outputs are then awaited in
 * waitingFor or, for final-output pseudo patterns, partly placed in the pseudo inventory. The
 * replaced insert consumes only awaited amounts, keeps intermediates in the CPU and delivers the
 * final output. The job, the CPU inventory and the pending standalone count are shared by all
 * these paths; the count is saved to NBT and cleared when the job finishes.
 */
package com.pelvetia.mixins.force;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.execution.InputTemplate;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.hooks.ticking.TickHandler;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.pelvetia.crafting.CraftingCompatibilityRegistry;
import com.pelvetia.crafting.ExecutingCraftingJobExtension;
import com.pelvetia.crafting.ExecutingCraftingJobState;
import com.pelvetia.crafting.ExecutingCraftingTaskExtension;
import com.pelvetia.crafting.MergedCraftingTask;
import com.pelvetia.crafting.RealInputTrackingInventoryView;
import com.pelvetia.force.ForceCraftingCpuHelper;
import com.pelvetia.force.ForceCraftingCpuLogic;
import com.pelvetia.force.ForceCraftingPlanView;
import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixed into CraftingCpuLogic, so any CPU logic can be cast to ForceCraftingCpuLogic to reach the
 * merge and forced-submit entry points below.
 */
@Mixin(CraftingCpuLogic.class)
public abstract class CraftingCpuLogicMixin implements ForceCraftingCpuLogic {
    /**
     * NBT key for the pending standalone count; it is written at the end of writeToNBT and read at
     * the start of readFromNBT.
     */
    @Unique
    private static final String PELVETIA_PENDING_STANDALONE_OUTPUT = "pendingStandaloneOutput";

    /**
     * The owning cluster, used for its storage size, active state, grid, action source, display
     * output and dirty flag.
     */
    @Shadow
    @Final
    CraftingCPUCluster cluster;

    /**
     * Final output stored in the CPU inventory for a standalone link that still has to go to
     * network storage. Insert raises it with a saturating add, each tick lowers it by what the
     * network takes, and finishJob resets it to zero.
     */
    @Unique
    private long pelvetia$pendingStandaloneOutput;

    /** Set while pending output is pushed back to the network, so that our own insert hook ignores it. */
    @Unique
    private boolean pelvetia$returningStandaloneOutput;

    /**
     * The running job, or null when the CPU is idle; every hook checks for null before casting it
     * to the extension or accessor interfaces.
     */
    @Shadow
    private ExecutingCraftingJob job;

    /**
     * Bumped here only when the suspended state of the job really changes.
     */
    @Shadow
    private long lastModifiedOnTick;

    /**
     * The CPU's own store: pattern inputs are extracted from it, and intermediates, container
     * items and standalone output are inserted into it.
     */
    @Shadow
    @Final
    private ListCraftingInventory inventory;

    @Shadow
    protected abstract void postChange( AEKey what );

    /**
     * Calling this runs pelvetia$clearExtendedJobState first, because that hook sits at the head
     * of finishJob, so extended state is cleared while the job is still reachable.
     */
    @Shadow
    protected abstract void finishJob( boolean success );
    /**
     * Runs inside trySubmitJob just before the cluster display is updated, so the new job already
     * exists. A ForceCraftingPlanView is passed as it is: importPlan unwraps it itself and needs the
     * view's waiting amounts, which the delegate alone would reset.
     */
    @Inject( method = "trySubmitJob", at = @At( value = "INVOKE", target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;updateOutput(Lappeng/api/stacks/GenericStack;)V" ), require = 1 )
    private void pelvetia$importTemporaryProviders( final IGrid grid, final ICraftingPlan plan, final IActionSource src, final ICraftingRequester requester,
            final CallbackInfoReturnable<ICraftingSubmitResult> callback )
    {

        // With no job there is nothing to import into, so the plan is ignored.
        if( this.job != null ) {
            ( (ExecutingCraftingJobExtension) this.job ).pelvetia$importPlan( plan );
        }
    }

    /**
     * Runs at the start of every crafting tick, so held standalone output is offered to the
     * network before new patterns are pushed.
     */
    @Inject( method = "tickCraftingLogic", at = @At( "HEAD" ), require = 1 )
    private void pelvetia$returnStandaloneOutputOnTick( final IEnergyService energyService, final CraftingService craftingService,
            final CallbackInfo callback )
    {

        // An inactive cluster keeps its pending output until a later tick when it is active again.
        if( this.cluster.isActive() ) {
            this.pelvetia$returnStandaloneOutputToNetwork();
        }
    }

    @Inject( method = "readFromNBT", at = @At( "HEAD" ), require = 1 )
    private void pelvetia$readPendingStandaloneOutput( final CompoundTag data, final HolderLookup.Provider registries, final CallbackInfo callback )
    {

        // A missing key reads as 0, and Math.max turns a negative stored value into 0, so the
        // count is never negative after loading.
        this.pelvetia$pendingStandaloneOutput = Math.max( 0, data.getLong( PELVETIA_PENDING_STANDALONE_OUTPUT ) );
    }

    @Inject( method = "writeToNBT", at = @At( "TAIL" ), require = 1 )
    private void pelvetia$writePendingStandaloneOutput( final CompoundTag data, final HolderLookup.Provider registries, final CallbackInfo callback )
    {

        // Written at the tail so it sits beside the base logic's own job data in the same tag.
        data.putLong( PELVETIA_PENDING_STANDALONE_OUTPUT, this.pelvetia$pendingStandaloneOutput );
    }

    /**
     * Replaces the whole pattern-dispatch step with pelvetia$executeCrafting; the returned count
     * is the number of patterns pushed this tick.
     */
    @Inject( method = "executeCrafting", at = @At( "HEAD" ), cancellable = true, require = 1 )
    private void pelvetia$executeCrafting( final int maxPatterns, final CraftingService craftingService, final IEnergyService energyService,
            final Level level, final CallbackInfoReturnable<Integer> callback )
    {

        // Setting a return value on this cancellable HEAD callback means the original
        // executeCrafting never runs; all pattern pushing happens in pelvetia$executeCrafting.
        callback.setReturnValue( this.pelvetia$executeCrafting( maxPatterns, craftingService, energyService, level ) );
    }

    @Inject( method = "finishJob", at = @At( "HEAD" ), require = 1 )
    private void pelvetia$clearExtendedJobState( final boolean success, final CallbackInfo callback )
    {

        // The count is reset before the base finishJob runs.
        this.pelvetia$pendingStandaloneOutput = 0;
        // Extended state is cleared only while a job still exists.
        if( this.job != null ) {
            ( (ExecutingCraftingJobExtension) this.job ).pelvetia$clearExtendedState();
        }
    }

    @Inject( method = "setJobSuspended", at = @At( "HEAD" ), require = 1 )
    private void pelvetia$trackSuspendedState( final boolean suspended, final CallbackInfo callback )
    {

        // Only a real change of state marks the CPU modified; for example, suspending a job that
        // is already suspended leaves lastModifiedOnTick as it was.
        if( this.job != null && ( (ExecutingCraftingJobExtension) this.job ).pelvetia$isSuspended() != suspended ) {
            this.lastModifiedOnTick = TickHandler.instance().getCurrentTick();
        }
    }

    /**
     * Replaces the base insert so that only awaited amounts are taken and the final output is
     * routed as described in pelvetia$insert.
     */
    @Inject( method = "insert", at = @At( "HEAD" ), cancellable = true, require = 1 )
    private void pelvetia$insertWithIntermediateFinalOutput( final AEKey what, final long amount, final Actionable type,
            final CallbackInfoReturnable<Long> callback )
    {

        // The original insert never runs; every item offered to the CPU goes through
        // pelvetia$insert.
        callback.setReturnValue( this.pelvetia$insert( what, amount, type ) );

    }

    @Inject( method = "getWaitingFor", at = @At( "RETURN" ), cancellable = true, require = 1 )
    private void pelvetia$includePseudoWaiting( final AEKey template, final CallbackInfoReturnable<Long> callback )
    {

        if( this.job != null ) {
            // Simulating an extract of Long.MAX_VALUE yields everything of this key held in the
            // pseudo inventory; for example, 5 awaited by the base plus 3 in the pseudo inventory
            // reports 8.
            callback.setReturnValue( callback.getReturnValue() + ( (ExecutingCraftingJobExtension) this.job ).pelvetia$pseudoInventory()
                    .extract( template, Long.MAX_VALUE, Actionable.SIMULATE ) );
        }
    }

    @Inject( method = "getAllWaitingFor", at = @At( "TAIL" ), require = 1 )
    private void pelvetia$includeAllPseudoWaiting( final Set<AEKey> waitingFor, final CallbackInfo callback )
    {

        if( this.job != null ) {
            // Adds every key held in the pseudo inventory; since the target is a set, keys already
            // awaited are not duplicated.
            for( final Object2LongMap.Entry<AEKey> entry : ( (ExecutingCraftingJobExtension) this.job )
                    .pelvetia$pseudoInventory().list )
            {

                waitingFor.add( entry.getKey() );
            }
        }
    }

    @Inject( method = "getPendingOutputs", at = @At( "RETURN" ), cancellable = true, require = 1 )
    private void pelvetia$includeMergedPendingOutputs( final AEKey template, final CallbackInfoReturnable<Long> callback )
    {

        if( this.job == null ) {
            return;
        }

        // Starts from the base result and adds, for every merged task, each matching output amount
        // times the task's remaining count.
        long count = callback.getReturnValue();
        for( final Map.Entry<IPatternDetails, MergedCraftingTask> entry : ( (ExecutingCraftingJobExtension) this.job )
                .pelvetia$mergedTasks().entrySet() )
        {

            for( final GenericStack output : entry.getKey().getOutputs() ) {
                if( template.matches( output ) ) {
                    // For example, a pattern giving 4 of the template with a merged count of 3
                    // adds 12; both steps saturate at Long.MAX_VALUE instead of overflowing.
                    count = LongMath.saturatedAdd( count,
                            LongMath.saturatedMultiply( output.amount(), entry.getValue().pelvetia$getValue() ) );
                }
            }
        }
        callback.setReturnValue( count );
    }

    @Inject( method = "getAllItems", at = @At( "TAIL" ), require = 1 )
    private void pelvetia$includeMergedTaskOutputs( final KeyCounter out, final CallbackInfo callback )
    {

        if( this.job == null ) {
            return;
        }

        // Adds each merged task's outputs, amount times remaining count with saturation, to the
        // CPU's item list for every key, not only the final output.
        for( final Map.Entry<IPatternDetails, MergedCraftingTask> entry : ( (ExecutingCraftingJobExtension) this.job )
                .pelvetia$mergedTasks().entrySet() )
        {

            for( final GenericStack output : entry.getKey().getOutputs() ) {
                out.add( output.what(), LongMath.saturatedMultiply( output.amount(), entry.getValue().pelvetia$getValue() ) );
            }
        }
    }

    @Inject( method = "getAllItems", at = @At( "TAIL" ), require = 1 )
    private void pelvetia$includeAllPseudoItems( final KeyCounter out, final CallbackInfo callback )
    {

        if( this.job != null ) {
            // Items held in the pseudo inventory are listed as well, added on top of whatever the
            // base and the merged-task hook put into the counter.
            out.addAll( ( (ExecutingCraftingJobExtension) this.job ).pelvetia$pseudoInventory().list );
        }
    }

    @Override
    public boolean pelvetia$canMergeJob( final ICraftingPlan plan )
    {

        final ExecutingCraftingJob currentJob = this.job;
        // Merging needs a running job and a real plan; a simulation plan never merges.
        if( currentJob == null || plan.simulation() ) {
            return false;
        }

        final ExecutingCraftingJobExtension extension = (ExecutingCraftingJobExtension) currentJob;
        final ExecutingCraftingJobAccessor accessor = (ExecutingCraftingJobAccessor) currentJob;
        // A suspended job refuses merges, and the new plan must produce the same key as the job's
        // final output.
        if( extension.pelvetia$isSuspended() || !accessor.pelvetia$getFinalOutput().what().equals( plan.finalOutput().what() ) ) {
            return false;
        }

        // For example, 600 bytes still needed by the job plus 300 for the new plan fit a CPU with
        // 1000 available; the saturating add keeps huge plans from wrapping to a negative size.
        final long mergedBytes = LongMath.saturatedAdd( extension.pelvetia$estimateRemainingPlanBytes(), plan.bytes() );
        return this.cluster.getAvailableStorage() >= mergedBytes;
    }

    @Override
    public ICraftingSubmitResult pelvetia$tryMergeJob( final IGrid grid, final ICraftingPlan plan, final IActionSource source )
    {

        // Checking before preparation avoids pulling inputs from the network for a merge that
        // cannot happen.
        if( !this.pelvetia$canMergeJob( plan ) ) {
            return CraftingSubmitResult.CPU_BUSY;
        }

        final CraftingCpuLogic self = (CraftingCpuLogic) (Object) this;
        // Prepares the plan's initial items from the network into this CPU; the result must be
        // committed or rolled back on every path below.
        final ForceCraftingCpuHelper.PreparedInputs prepared = ForceCraftingCpuHelper.prepareInitialItems( plan, grid, self, source );
        try {
            final ExecutingCraftingJob currentJob = this.job;
            // Checked again after preparation; a failure now returns the prepared items and
            // reports the CPU as busy.
            if( currentJob == null || !this.pelvetia$canMergeJob( plan ) ) {
                prepared.rollback();
                return CraftingSubmitResult.CPU_BUSY;
            }

            ( (ExecutingCraftingJobExtension) currentJob ).pelvetia$mergePlan( plan, prepared.remainingMissing() );
            // Committed only after mergePlan has returned normally; any exception thrown up to
            // here reaches the catch and rolls back.
            prepared.commit();
            // The display shows the remaining amount of the combined job, not just the amount of
            // the new plan.
            this.cluster.updateOutput( new GenericStack( ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getFinalOutput().what(),
                    ( (ExecutingCraftingJobExtension) currentJob ).pelvetia$getRemainingAmount() ) );
            this.cluster.markDirty();
            this.postChange( plan.finalOutput().what() );
            // Reports success without a link, since the merged plan has no link of its own.
            return CraftingSubmitResult.successful( null );
        } catch( final RuntimeException | Error failure ) {
            // Any failure, including errors, returns the prepared items before being rethrown.
            prepared.rollback();
            throw failure;
        }
    }

    @Override
    public ICraftingSubmitResult pelvetia$trySubmitJob( final IGrid grid, final ICraftingPlan plan, final IActionSource source,
            final ICraftingRequester requester, final boolean forceStart )
    {

        // Without forceStart the call goes straight to the normal trySubmitJob, with no prepared
        // inputs and no view.
        final CraftingCpuLogic self = (CraftingCpuLogic) (Object) this;
        if( !forceStart ) {
            return self.trySubmitJob( grid, plan, source, requester );
        }

        final CraftingCPUCluster cpuCluster = this.cluster;
        // The busy, offline and size checks run before any items are prepared, so a refused start
        // moves nothing.
        if( this.job != null ) {
            return CraftingSubmitResult.CPU_BUSY;
        }

        if( !cpuCluster.isActive() ) {
            return CraftingSubmitResult.CPU_OFFLINE;
        }

        if( cpuCluster.getAvailableStorage() < plan.bytes() ) {
            return CraftingSubmitResult.CPU_TOO_SMALL;
        }

        // The prepared inputs record what the network still lacks; the view passes those amounts
        // to the job in place of the plan's own missing items.
        final ForceCraftingCpuHelper.PreparedInputs prepared = ForceCraftingCpuHelper.prepareInitialItems( plan, grid, self, source );
        try {
            // The base trySubmitJob also triggers pelvetia$importTemporaryProviders, which
            // receives this view rather than the bare plan.
            final ICraftingSubmitResult result = self.trySubmitJob( grid, new ForceCraftingPlanView( plan, prepared.remainingMissing() ),
                    source, requester );
            // A refused submit returns the prepared items and passes the base result on unchanged.
            if( !result.successful() ) {
                prepared.rollback();
                return result;
            }

            final ExecutingCraftingJob currentJob = this.job;
            // A successful result without a job still counts as a failure, so the prepared items
            // go back.
            if( currentJob == null ) {
                prepared.rollback();
                return CraftingSubmitResult.CPU_BUSY;
            }

            // Prepared items are committed only once a job exists to use them.
            prepared.commit();
            return result;
        } catch( final RuntimeException | Error failure ) {
            // A job created before the failure is cancelled before the prepared items are rolled
            // back.
            if( this.job != null ) {
                self.cancel();
            }

            prepared.rollback();
            throw failure;
        }
    }

    @Unique
    private long pelvetia$insert( final AEKey what, long amount, final Actionable mode )
    {

        final ExecutingCraftingJob currentJob = this.job;
        // Nothing is accepted without a job, and nothing while pending output is being pushed back
        // to the network, so that output cannot be taken back into this CPU.
        if( what == null || currentJob == null || this.pelvetia$returningStandaloneOutput ) {
            return 0;
        }

        final ExecutingCraftingJobAccessor accessor = (ExecutingCraftingJobAccessor) currentJob;
        final ExecutingCraftingJobExtension extension = (ExecutingCraftingJobExtension) currentJob;
        // A simulated extract from waitingFor tells how much of this key the job still awaits;
        // keys it does not await are refused.
        final long waiting = accessor.pelvetia$getWaitingFor().extract( what, amount, Actionable.SIMULATE );
        if( waiting <= 0 ) {
            return 0;
        }

        // Never takes more than is awaited; for example, 15 offered against 10 awaited takes 10.
        amount = Math.min( amount, waiting );
        final long consumed = amount;
        // Awaited amounts and the time tracker change only for MODULATE; a simulated insert leaves
        // the job untouched.
        if( mode == Actionable.MODULATE ) {
            ( (ElapsedTimeTrackerAccessor) accessor.pelvetia$getTimeTracker() ).pelvetia$decrementItems( amount, what.getType() );
            accessor.pelvetia$getWaitingFor().extract( what, amount, Actionable.MODULATE );
            this.cluster.markDirty();
        }

        // Anything other than the final output is an intermediate and is stored in the CPU
        // inventory.
        if( !what.matches( accessor.pelvetia$getFinalOutput() ) ) {
            if( mode == Actionable.MODULATE ) {
                this.inventory.insert( what, amount, Actionable.MODULATE );
            }
            return consumed;
        }

        // Part of the final output may still be needed as an input of other patterns; keep that part in the CPU.
        final long intermediate = Math.min( amount, extension.pelvetia$getRemainingIntermediateFinalOutput() );
        // For example, 10 arriving with 4 still reserved as intermediate stores 4 in the CPU and
        // continues with 6.
        if( intermediate > 0 ) {
            if( mode == Actionable.MODULATE ) {
                this.inventory.insert( what, intermediate, Actionable.MODULATE );
                extension.pelvetia$setRemainingIntermediateFinalOutput(
                        extension.pelvetia$getRemainingIntermediateFinalOutput() - intermediate );
            }
            amount -= intermediate;
        }

        // When the reserved part took everything, the job's remaining amount is unchanged.
        if( amount <= 0 ) {
            return consumed;
        }

        long refused = 0;
        // A standalone link has no requester, so the output is kept in the CPU and counted as
        // pending until a later tick hands it to the network.
        if( accessor.pelvetia$getLink().isStandalone() ) {
            if( mode == Actionable.MODULATE ) {
                this.inventory.insert( what, amount, Actionable.MODULATE );
                this.pelvetia$pendingStandaloneOutput = LongMath.saturatedAdd( this.pelvetia$pendingStandaloneOutput, amount );
            }
        } else {
            // The link receives the caller's mode. What the requester refuses is not reported as
            // consumed, so it stays with the caller.
            refused = amount - accessor.pelvetia$getLink().insert( what, amount, mode );
        }

        // On MODULATE the remaining amount drops by what went past the intermediate reserve,
        // clamped at zero; reaching zero finishes the job and clears the display.
        if( mode == Actionable.MODULATE ) {
            this.postChange( what );
            extension.pelvetia$setRemainingAmount( Math.max( 0, extension.pelvetia$getRemainingAmount() - amount ) );
            if( extension.pelvetia$getRemainingAmount() <= 0 ) {
                this.finishJob( true );
                this.cluster.updateOutput( null );
            } else {
                this.cluster.updateOutput( new GenericStack( accessor.pelvetia$getFinalOutput().what(),
                        extension.pelvetia$getRemainingAmount() ) );
            }
        }

        // Continuing the example, if the requester takes 5 of the 6, the caller is told 9 of the
        // 10 were taken.
        return consumed - refused;
    }

    @Unique
    private void pelvetia$returnStandaloneOutputToNetwork()
    {

        final ExecutingCraftingJob currentJob = this.job;
        // Nothing is done without a job or without a positive pending count.
        if( currentJob == null || this.pelvetia$pendingStandaloneOutput <= 0 ) {
            return;
        }

        final ExecutingCraftingJobAccessor accessor = (ExecutingCraftingJobAccessor) currentJob;
        // Only a standalone link holds output back; for other links the count is left as it is.
        if( !accessor.pelvetia$getLink().isStandalone() ) {
            return;
        }

        final IGrid grid = this.cluster.getGrid();
        if( grid == null ) {
            return;
        }

        final AEKey what = accessor.pelvetia$getFinalOutput().what();
        // Sends no more than the CPU inventory actually holds of the final output, even if the
        // pending count is larger.
        final long amount = Math.min( this.pelvetia$pendingStandaloneOutput, this.inventory.extract( what,
                this.pelvetia$pendingStandaloneOutput, Actionable.SIMULATE ) );
        // When the inventory holds none of it, the count is dropped to zero so the same check does
        // not repeat every tick.
        if( amount <= 0 ) {
            this.pelvetia$pendingStandaloneOutput = 0;
            this.cluster.markDirty();
            return;
        }

        final long inserted;
        // The flag makes pelvetia$insert refuse anything offered back to this CPU during the
        // network insert, and finally clears it even if the insert throws.
        this.pelvetia$returningStandaloneOutput = true;
        try {
            inserted = grid.getStorageService().getInventory().insert( what, amount, Actionable.MODULATE, this.cluster.getSrc() );
        } finally {
            this.pelvetia$returningStandaloneOutput = false;
        }

        // Only what the network took is removed from the CPU and from the count; the rest stays
        // pending for a later tick.
        if( inserted > 0 ) {
            this.inventory.extract( what, inserted, Actionable.MODULATE );
            this.pelvetia$pendingStandaloneOutput -= inserted;
            this.postChange( what );
        }
        this.cluster.markDirty();
    }

    @Unique
    private int pelvetia$executeCrafting( final int maxPatterns, final CraftingService craftingService, final IEnergyService energyService,
            final Level level )
    {

        // With no job or no pattern budget this tick, nothing is pushed.
        final ExecutingCraftingJob currentJob = this.job;
        if( currentJob == null || maxPatterns <= 0 ) {
            return 0;
        }

        final ExecutingCraftingJobExtension extension = (ExecutingCraftingJobExtension) currentJob;
        int pushedPatterns = 0;
        final Iterator<? extends Map.Entry<IPatternDetails, ?>> iterator = extension.pelvetia$tasks().entrySet().iterator();
        // Stops at the budget, or once this.job no longer refers to the job captured at entry,
        // since the iterator walks that job's task map.
        while( iterator.hasNext() && pushedPatterns < maxPatterns && this.job == currentJob ) {
            final Map.Entry<IPatternDetails, ?> entry = iterator.next();
            final ExecutingCraftingTaskExtension task = (ExecutingCraftingTaskExtension) entry.getValue();
            // Tasks with nothing left are removed as they are reached, so later ticks skip them.
            if( task.pelvetia$getValue() <= 0 ) {
                iterator.remove();
                continue;
            }

            final IPatternDetails details = entry.getKey();
            // Temporary patterns are pushed only to the providers recorded by the job; other
            // patterns use the network's providers.
            final Iterable<ICraftingProvider> providers =
                    extension.pelvetia$isTemporaryPattern( details ) ? extension.pelvetia$getProviders( details )
                            : craftingService.getProviders( details );
            for( final ICraftingProvider provider : providers ) {
                // Busy providers are skipped; a provider that accepts nothing lets the next
                // provider be tried.
                if( !provider.isBusy() ) {
                    final int pushed = this.pelvetia$tryPush( currentJob, extension, details, provider, task, energyService, level );
                    if( pushed <= 0 ) {
                        continue;
                    }

                    pushedPatterns += pushed;
                    // Both branches leave the provider loop, so each task gets at most one
                    // successful push per call; the task is removed only when it is used up and
                    // the job is unchanged.
                    if( this.job != currentJob || task.pelvetia$getValue() > 0 ) {
                        break;
                    }

                    iterator.remove();
                    break;
                }
            }
        }

        return pushedPatterns;
    }

    @Unique
    private int pelvetia$tryPush( final ExecutingCraftingJob currentJob, final ExecutingCraftingJobExtension extension,
            final IPatternDetails details, final ICraftingProvider provider, final ExecutingCraftingTaskExtension task,
            final IEnergyService energyService, final Level level )
    {

        // Every push sends one pattern at most; none while the dispatch order holds this pattern back.
        final int multiplier = extension.pelvetia$dispatchLimit( details, 1 );
        // Estimates the power of one pattern from its largest possible inputs, before any items
        // move.
        final double onePatternPower = this.pelvetia$calculateSinglePatternPower( details );
        // When the dispatch limit is 0, the affordable multiplier is clamped to 0 as well, so a
        // held-back pattern returns here without moving items.
        if( this.pelvetia$getMaxAffordableMultiplier( onePatternPower, energyService, multiplier ) <= 0 ) {
            return 0;
        }

        // Final-output pseudo patterns that are also temporary draw through a tracking view, so
        // the real items taken can be returned to the network after the push.
        final boolean finalPseudo = this.pelvetia$isFinalOutputPseudoPattern( currentJob, details );
        final boolean temporary = extension.pelvetia$isTemporaryPattern( details );
        final ICraftingInventory patternInventory = finalPseudo && temporary
                ? new RealInputTrackingInventoryView( this.inventory ) : this.inventory;
        final KeyCounter expectedOutputs = new KeyCounter();
        final KeyCounter expectedContainerItems = new KeyCounter();
        // Inputs are taken past the seeds that the job's crafting cycles still need.
        final KeyCounter[] inputs = this.pelvetia$extractPatternInputs( details, extension.pelvetia$protectSeeds( details, patternInventory ), level, expectedOutputs,
                expectedContainerItems, multiplier );
        // Null means some input slot was short; the partial extraction has already been put back.
        if( inputs == null ) {
            return 0;
        }

        // The exact power is based on the inputs actually extracted.
        final double patternPower = CraftingCpuHelper.calculatePatternPower( inputs );
        // The 0.01 margin absorbs floating-point rounding; for example, 1.995 available passes a
        // need of 2.0. Failing puts the inputs back into the same inventory they came from.
        if( energyService.extractAEPower( patternPower, Actionable.SIMULATE, PowerMultiplier.CONFIG ) < patternPower - 0.01 ) {
            CraftingCpuHelper.reinjectPatternInputs( patternInventory, inputs );
            return 0;
        }

        // A provider that refuses the pattern gets nothing, and the inputs go back.
        final boolean pushed = provider.pushPattern( details, inputs );
        if( !pushed ) {
            CraftingCpuHelper.reinjectPatternInputs( patternInventory, inputs );
            return 0;
        }

        // Power is taken only after the provider accepted the pattern.
        energyService.extractAEPower( patternPower, Actionable.MODULATE, PowerMultiplier.CONFIG );
        // The task count and the dispatch order both advance by the number of patterns just
        // pushed.
        task.pelvetia$setValue( task.pelvetia$getValue() - multiplier );
        extension.pelvetia$dispatchAccepted( details, multiplier );
        if( finalPseudo ) {
            this.pelvetia$recordPseudoOutputs( currentJob, extension, patternInventory, expectedOutputs, expectedContainerItems, temporary );
        } else {
            this.pelvetia$recordNormalOutputs( currentJob, expectedOutputs, expectedContainerItems );
        }
        this.cluster.markDirty();
        // Completion runs after expected outputs are recorded, and it may finish the job.
        if( finalPseudo ) {
            this.pelvetia$completePseudoOutputs( currentJob, extension, expectedOutputs );
        }
        return multiplier;
    }

    @Unique
    private void pelvetia$recordNormalOutputs( final ExecutingCraftingJob currentJob, final KeyCounter outputs,
            final KeyCounter containerItems )
    {

        // Every expected output and container item is added to what the job awaits, so
        // pelvetia$insert will accept them when they arrive.
        final ListCraftingInventory waitingFor = ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getWaitingFor();
        for( final Object2LongMap.Entry<AEKey> output : outputs ) {
            waitingFor.insert( output.getKey(), output.getLongValue(), Actionable.MODULATE );
        }

        for( final Object2LongMap.Entry<AEKey> item : containerItems ) {
            // Container items also raise the time tracker's expected item total for their key
            // type.
            waitingFor.insert( item.getKey(), item.getLongValue(), Actionable.MODULATE );
            ( (ElapsedTimeTrackerAccessor) ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getTimeTracker() )
                    .pelvetia$addMaxItems( item.getLongValue(), item.getKey().getType() );
        }
    }

    @Unique
    private void pelvetia$recordPseudoOutputs( final ExecutingCraftingJob currentJob, final ExecutingCraftingJobExtension extension,
            final ICraftingInventory source, final KeyCounter outputs, final KeyCounter containerItems, final boolean temporary )
    {

        // Real items drawn by a temporary pseudo pattern are sent back to the network here.
        if( temporary && source instanceof RealInputTrackingInventoryView tracking ) {
            this.pelvetia$returnRealInputs( tracking );
        }

        // Outputs still needed by normal patterns are awaited; the rest goes to the pseudo inventory.
        final ListCraftingInventory waitingFor = ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getWaitingFor();
        for( final Object2LongMap.Entry<AEKey> output : outputs ) {
            // Outputs still needed as inputs by normal tasks are awaited, the rest goes to the
            // pseudo inventory; for example, 8 produced against a demand of 5 awaits 5 and stores
            // 3.
            final long waitingAmount = Math.min( output.getLongValue(), this.pelvetia$getRemainingNormalInputDemand( extension, output.getKey() ) );
            if( waitingAmount > 0 ) {
                waitingFor.insert( output.getKey(), waitingAmount, Actionable.MODULATE );
                ( (ElapsedTimeTrackerAccessor) ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getTimeTracker() )
                        .pelvetia$addMaxItems( waitingAmount, output.getKey().getType() );
            }
            final long pseudoAmount = output.getLongValue() - waitingAmount;
            if( pseudoAmount > 0 ) {
                extension.pelvetia$pseudoInventory().insert( output.getKey(), pseudoAmount, Actionable.MODULATE );
                this.postChange( output.getKey() );
            }
        }

        // Container items are kept in the CPU only for non-temporary pseudo patterns.
        if( !temporary ) {
            for( final Object2LongMap.Entry<AEKey> item : containerItems ) {
                this.inventory.insert( item.getKey(), item.getLongValue(), Actionable.MODULATE );
            }
        }
    }

    @Unique
    private long pelvetia$getRemainingNormalInputDemand( final ExecutingCraftingJobExtension extension, final AEKey what )
    {

        long demand = 0;
        for( final Map.Entry<IPatternDetails, ?> entry : extension.pelvetia$tasks().entrySet() ) {
            final ExecutingCraftingTaskExtension task = (ExecutingCraftingTaskExtension) entry.getValue();
            // Finished tasks and pseudo patterns add no demand.
            if( task.pelvetia$getValue() <= 0 || CraftingCompatibilityRegistry.isPseudo( entry.getKey() ) ) {
                continue;
            }

            for( final IPatternDetails.IInput input : entry.getKey().getInputs() ) {
                for( final GenericStack possible : input.getPossibleInputs() ) {
                    if( what.matches( possible ) ) {
                        // Each slot counts its first matching possible input once; for example, 2
                        // per unit with a slot multiplier of 3 and 4 tasks left gives 24.
                        final long perTaskDemand = LongMath.saturatedMultiply( possible.amount(), input.getMultiplier() );
                        demand = LongMath.saturatedAdd( demand, LongMath.saturatedMultiply( perTaskDemand, task.pelvetia$getValue() ) );
                        break;
                    }
                }
            }
        }
        return demand;
    }

    @Unique
    private void pelvetia$completePseudoOutputs( final ExecutingCraftingJob currentJob, final ExecutingCraftingJobExtension extension,
            final KeyCounter expectedOutputs )
    {

        for( final Object2LongMap.Entry<AEKey> output : expectedOutputs ) {
            // Only outputs of the job's final output key can complete the job.
            if( !output.getKey().matches( ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getFinalOutput() ) ) {
                continue;
            }

            // Only the part that went to the pseudo inventory completes, and it leaves the pseudo
            // inventory; the awaited part still feeds normal patterns.
            final long completed = ExecutingCraftingJobState.completedAmount( extension.pelvetia$pseudoInventory().extract( output.getKey(),
                    output.getLongValue(), Actionable.SIMULATE ), extension.pelvetia$getRemainingAmount() );
            // The completed amount is taken out of the pseudo inventory, so it stops counting as
            // an item or as waiting.
            extension.pelvetia$pseudoInventory().extract( output.getKey(), completed, Actionable.MODULATE );
            this.postChange( output.getKey() );
            extension.pelvetia$setRemainingAmount(
                    ExecutingCraftingJobState.remainingAfterCompletion( completed, extension.pelvetia$getRemainingAmount() ) );
            // Returns right after finishing, so no more outputs are handled for a job that has
            // ended.
            if( extension.pelvetia$getRemainingAmount() <= 0 ) {
                this.finishJob( true );
                this.cluster.updateOutput( null );
                return;
            }

            this.cluster.updateOutput( new GenericStack( ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getFinalOutput().what(),
                    extension.pelvetia$getRemainingAmount() ) );
        }
    }

    @Unique
    private boolean pelvetia$isFinalOutputPseudoPattern( final ExecutingCraftingJob currentJob, final IPatternDetails details )
    {

        // Requires both the registry's final-output pseudo mark and an output of the job's final
        // output key.
        if( !CraftingCompatibilityRegistry.isFinalOutputPseudo( details ) ) {
            return false;
        }

        final GenericStack finalOutput = ( (ExecutingCraftingJobAccessor) currentJob ).pelvetia$getFinalOutput();
        return details.getOutputs().stream().anyMatch( output -> output.what().matches( finalOutput ) );
    }

    @Unique
    private KeyCounter[] pelvetia$extractPatternInputs( final IPatternDetails details, final ICraftingInventory source,
            final Level level, final KeyCounter outputs, final KeyCounter containerItems, final int multiplier )
    {

        final IPatternDetails.IInput[] inputs = details.getInputs();
        final KeyCounter[] holder = new KeyCounter[inputs.length];
        for( int slot = 0; slot < inputs.length; slot++ ) {
            holder[slot] = new KeyCounter();
            // Each slot needs its multiplier times the pattern multiplier in units, taken from the
            // valid templates in order; for example, 3 needed can come as 2 from one template and
            // 1 from the next.
            long remaining = LongMath.saturatedMultiply( inputs[slot].getMultiplier(), multiplier );
            for( final InputTemplate template : CraftingCpuHelper.getValidItemTemplates( source, inputs[slot], level ) ) {
                final long extractedUnits = CraftingCpuHelper.extractTemplates( source, template, remaining );
                holder[slot].add( template.key(), LongMath.saturatedMultiply( extractedUnits, template.amount() ) );
                final AEKey container = inputs[slot].getRemainingKey( template.key() );
                // Each extracted unit whose input leaves a container counts one such item.
                if( container != null ) {
                    containerItems.add( container, extractedUnits );
                }

                remaining -= extractedUnits;
                if( remaining == 0 ) {
                    break;
                }
            }

            // A short slot puts back everything extracted for this pattern, earlier slots
            // included, and no outputs are recorded.
            if( remaining > 0 ) {
                CraftingCpuHelper.reinjectPatternInputs( source, holder );
                return null;
            }
        }

        // Expected outputs are recorded only once every slot has been filled.
        for( final GenericStack output : details.getOutputs() ) {
            outputs.add( output.what(), LongMath.saturatedMultiply( output.amount(), multiplier ) );
        }
        return holder;
    }

    @Unique
    private double pelvetia$calculateSinglePatternPower( final IPatternDetails details )
    {

        double result = 0;
        for( final IPatternDetails.IInput input : details.getInputs() ) {
            double maximum = 0;
            for( final GenericStack possible : input.getPossibleInputs() ) {
                // Uses the costliest possible input of each slot; for example, amount 4 with a
                // slot multiplier of 2 and an amount per operation of 1 adds 8.
                maximum = Math.max( maximum, (double) possible.amount() * input.getMultiplier() / possible.what().getAmountPerOperation() );
            }
            result += maximum;
        }
        return result;
    }

    @Unique
    private int pelvetia$getMaxAffordableMultiplier( final double singlePower, final IEnergyService energy, final int maximum )
    {

        // A pattern with no power cost is affordable at the full maximum.
        if( singlePower <= 0 ) {
            return maximum;
        }

        final double available = energy.extractAEPower( singlePower * maximum, Actionable.SIMULATE, PowerMultiplier.CONFIG );
        // Simulates taking the power for the maximum, then counts whole patterns with a 0.01
        // margin; for example, a single cost of 2.0 and 1.995 available gives floor(2.005 / 2.0) =
        // 1.
        return Math.clamp( (int) Math.floor( ( available + 0.01 ) / singlePower ), 0, maximum );
    }

    @Unique
    private void pelvetia$returnRealInputs( final RealInputTrackingInventoryView tracking )
    {

        final IGrid grid = this.cluster.getGrid();
        // Without a grid, the real inputs are put back into the CPU through the view.
        if( grid == null ) {
            tracking.reinjectRealInputs();
            return;
        }

        final MEStorage storage = grid.getStorageService().getInventory();
        for( final Object2LongMap.Entry<AEKey> entry : tracking.realExtracted() ) {
            final long inserted = storage.insert( entry.getKey(), entry.getLongValue(), Actionable.MODULATE, this.cluster.getSrc() );
            // Whatever the network does not take is kept in the CPU inventory.
            if( inserted < entry.getLongValue() ) {
                this.inventory.insert( entry.getKey(), entry.getLongValue() - inserted, Actionable.MODULATE );
            }
        }
    }

}
