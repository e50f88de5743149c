/*
 * Mutable holder for one long task value; it is the value type of the merged task map in
 * ExecutingCraftingJobExtension.
 */
package com.pelvetia.crafting;

public final class MergedCraftingTask implements ExecutingCraftingTaskExtension {
	private long value;

	public MergedCraftingTask(long value) {
		this.value = value;
	}

	@Override
	public long pelvetia$getValue() {
		return value;
	}

	@Override
	public void pelvetia$setValue(long value) {
		this.value = value;
	}
}
