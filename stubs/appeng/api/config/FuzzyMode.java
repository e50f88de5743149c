// Stand-in for AE2's FuzzyMode: only what this mod calls.
package appeng.api.config;

public enum FuzzyMode {
    IGNORE_ALL
}
