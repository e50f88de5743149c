// Stand-in for AE2's ICraftingSimulationRequester: only what this mod calls.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;

public interface ICraftingSimulationRequester {
    IActionSource getActionSource();
}
