// Stand-in for AE2's upgrade change listener: only what this mod calls.
package appeng.api.upgrades;

@FunctionalInterface
public interface MachineUpgradesChanged {
    void onUpgradesChanged();
}
