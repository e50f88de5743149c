// Stand-in for AE2's CraftingPlanSummaryEntry: only what this mod calls.
package appeng.menu.me.crafting;

import appeng.api.stacks.AEKey;

public record CraftingPlanSummaryEntry(AEKey what, long missingAmount, long storedAmount, long craftAmount)
        implements Comparable<CraftingPlanSummaryEntry> {
    // Missing entries first, then by name.
    @Override
    public int compareTo(CraftingPlanSummaryEntry other) {
        int missing = Boolean.compare(other.missingAmount > 0, missingAmount > 0);
        return missing != 0 ? missing
                : what.getDisplayName().getString().compareTo(other.what.getDisplayName().getString());
    }
}
