/*
 * Holds the NBT tag names for an executing job's extra state and reads long values that may be
 * absent. Most names reuse the ExecutingCraftingJobState constants, so the two classes always
 * spell a key the same way.
 */
package com.pelvetia.crafting;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class ExecutingCraftingJobNbt {
	public static final String PSEUDO_INVENTORY = ExecutingCraftingJobState.PSEUDO_INVENTORY;
	public static final String TEMPORARY_PATTERNS = ExecutingCraftingJobState.TEMPORARY_PATTERNS;
	public static final String PSEUDO = ExecutingCraftingJobState.PSEUDO;
	public static final String REMAINING_INTERMEDIATE_FINAL_OUTPUT = ExecutingCraftingJobState.REMAINING_INTERMEDIATE_FINAL_OUTPUT;
	public static final String PLAN_BYTES = ExecutingCraftingJobState.PLAN_BYTES;
	public static final String TOTAL_FINAL_OUTPUT_AMOUNT = ExecutingCraftingJobState.TOTAL_FINAL_OUTPUT_AMOUNT;
	public static final String MERGED_TASKS = "pelvetia$mergedTasks";
	public static final String CRAFTING_PROGRESS = "#craftingProgress";

	private ExecutingCraftingJobNbt() {
	}

	/**
	 * Returns fallback unless the tag holds a long under key, so a key stored with another tag
	 * type also gives fallback. data.getLong is evaluated in both cases, before the presence check
	 * picks a result.
	 */
	public static long readLongOrDefault(CompoundTag data, String key, long fallback) {
		return ExecutingCraftingJobState.longOrDefault(data.contains(key, Tag.TAG_LONG), data.getLong(key), fallback);
	}
}
