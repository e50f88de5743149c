// Stand-in for AE2's Actionable: only what this mod calls.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
