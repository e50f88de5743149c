package com.pelvetia.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.Map;

/**
 * Extra state and operations for an executing crafting job. Every member carries the pelvetia$
 * prefix, which keeps these names apart from the members of the class that implements this
 * interface.
 */
public interface ExecutingCraftingJobExtension {
	ListCraftingInventory pelvetia$pseudoInventory();
	Map<AEItemKey, TemporaryPseudoCraftingProvider> pelvetia$temporaryProviders();
	/**
	 * The value type is left open. Callers that need a known type use pelvetia$mergedTasks instead.
	 */
	Map<IPatternDetails, ?> pelvetia$tasks();
	Map<IPatternDetails, MergedCraftingTask> pelvetia$mergedTasks();
	void pelvetia$importPlan(ICraftingPlan plan);
	ICraftingInventory pelvetia$protectSeeds(IPatternDetails pattern, ICraftingInventory providerInventory);
	int pelvetia$dispatchLimit(IPatternDetails pattern, int limit);
	void pelvetia$dispatchAccepted(IPatternDetails pattern, int accepted);

	void pelvetia$mergePlan(ICraftingPlan plan, KeyCounter storedInputs);
	long pelvetia$estimateRemainingPlanBytes();
	boolean pelvetia$isSuspended();
	Iterable<ICraftingProvider> pelvetia$getProviders(IPatternDetails pattern);
	boolean pelvetia$isTemporaryPattern(IPatternDetails pattern);
	/**
	 * Read and write pairs for job counters. Each setter stores its value exactly as given.
	 */
	long pelvetia$getRemainingIntermediateFinalOutput();
	void pelvetia$setRemainingIntermediateFinalOutput(long value);
	long pelvetia$getPlanBytes();
	long pelvetia$getTotalFinalOutputAmount();
	long pelvetia$getRemainingAmount();
	void pelvetia$setRemainingAmount(long value);
	void pelvetia$clearExtendedState();
}
