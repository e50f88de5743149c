/*
 * Gives read and write access to one long value carried by a crafting task.
 */
package com.pelvetia.crafting;

public interface ExecutingCraftingTaskExtension {
	long pelvetia$getValue();

	void pelvetia$setValue(long value);
}
