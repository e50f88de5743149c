// Stand-in for AE2's PatternContainer: only what this mod calls.
package appeng.api.implementations.blockentities;

public interface PatternContainer {
    PatternContainerGroup getTerminalGroup();
}
