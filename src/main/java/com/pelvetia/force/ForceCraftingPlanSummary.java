/*
 * Reports whether a crafting plan summary has any entries with missing items.
 */
package com.pelvetia.force;

public interface ForceCraftingPlanSummary {
    boolean pelvetia$hasMissingEntries();
}
