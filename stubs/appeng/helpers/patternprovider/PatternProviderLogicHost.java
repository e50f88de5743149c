// Stand-in for AE2's pattern provider host: the block entity or part that holds the logic.
package appeng.helpers.patternprovider;

public interface PatternProviderLogicHost {
    PatternProviderLogic getLogic();
}
