// Stand-in for AE2's CraftingPlanSummary: only what this mod calls.
package appeng.menu.me.crafting;

import java.util.List;

public record CraftingPlanSummary(long usedBytes, boolean simulation, List<CraftingPlanSummaryEntry> entries) {
}
