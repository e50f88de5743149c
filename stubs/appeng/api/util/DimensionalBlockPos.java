// Stand-in for AE2's DimensionalBlockPos: only what this mod calls.
package appeng.api.util;

import net.minecraft.core.BlockPos;

public record DimensionalBlockPos(BlockPos pos) {
    public BlockPos getPos() {
        return pos;
    }
}
