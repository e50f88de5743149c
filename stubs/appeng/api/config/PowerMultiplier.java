// Stand-in for AE2's PowerMultiplier: only what this mod calls.
package appeng.api.config;

public enum PowerMultiplier {
    CONFIG
}
