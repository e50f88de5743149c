// Stand-in for AE2's CalculationStrategy: only what this mod calls.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
    REPORT_MISSING_ITEMS
}
