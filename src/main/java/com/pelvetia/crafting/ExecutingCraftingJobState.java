/*
 * Pure helpers and tag names for an executing job's extra state. They choose a value only when it
 * is present, prefer one temporary provider over the network's providers, and clamp completed and
 * remaining amounts.
 */
package com.pelvetia.crafting;

import java.util.List;
import java.util.function.Supplier;

public final class ExecutingCraftingJobState {
	public static final String PSEUDO_INVENTORY = "pseudoInventory";
	public static final String TEMPORARY_PATTERNS = "temporaryPatterns";
	public static final String PSEUDO = "pseudo";
	public static final String REMAINING_INTERMEDIATE_FINAL_OUTPUT = "remainingIntermediateFinalOutput";
	public static final String PLAN_BYTES = "planBytes";
	public static final String TOTAL_FINAL_OUTPUT_AMOUNT = "totalFinalOutputAmount";

	private ExecutingCraftingJobState() {
	}

	public static long longOrDefault(boolean present, long value, long fallback) {
		return present ? value : fallback;
	}
	/**
	 * Returns a one-element list when temporary is non-null, and only otherwise calls the
	 * supplier, so network providers are not fetched in that case.
	 */
	public static <T> Iterable<T> preferTemporary(T temporary, Supplier<? extends Iterable<T>> networkProviders) {
		return temporary != null ? List.of(temporary) : networkProviders.get();
	}

	/**
	 * Clamps pushed into the range from 0 to required: pushed 120 with required 100 gives 100, and
	 * pushed -5 gives 0.
	 */
	public static long completedAmount(long pushed, long required) {
		return Math.max(0L, Math.min(pushed, required));
	}

	/**
	 * Required 100 with pushed 30 gives 70, and pushed 150 gives 0; a negative required gives 0
	 * because both clamps bottom out there.
	 */
	public static long remainingAfterCompletion(long pushed, long required) {
		return Math.max(0L, required - completedAmount(pushed, required));
	}
}
