/*
 * Writes each crafting performance event to the AE2 log with a fixed prefix, formatting the text
 * in English.
 */
package com.pelvetia.crafting;

import appeng.api.stacks.AEKey;
import appeng.core.AELog;

final class LoggingCraftingPerformanceListener implements CraftingPerformanceListener {
	private final CraftingPerformanceText text = CraftingPerformanceText.english();
	/**
	 * output, amount and stages are set by start and read by finish, so a summary describes the
	 * most recent start; stages counts the stage calls since then.
	 */
	private AEKey output;
	private long amount;
	private long stages;

	@Override
	public boolean isEnabled() {
		// Reports itself enabled unconditionally.
		return true;
	}

	@Override
	public void start(AEKey output, long amount) {
		this.output = output;
		this.amount = amount;
		this.stages = 0;
		AELog.info("[AE2 Crafting Performance] %s", text.start(output, amount));
	}

	@Override
	public void stage(String stage, long nanos) {
		stages++;
		AELog.info("[AE2 Crafting Performance] %s", text.stage(stage, nanos));
	}

	@Override
	public void count(String name, long value) {
		AELog.info("[AE2 Crafting Performance] %s", text.count(name, value));
	}

	@Override
	public void finish(long totalNanos, ImprovedCraftingCalculation calculation) {
		AELog.info("[AE2 Crafting Performance] %s", text.summary(output, amount, totalNanos, calculation, stages));
	}
}
