// Stand-in for AE2's IPartHost: only what this mod calls.
package appeng.api.parts;

import appeng.api.util.DimensionalBlockPos;

public interface IPartHost {
    DimensionalBlockPos getLocation();
}
