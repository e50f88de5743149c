// Stand-in for AE2's DimensionalBlockPos: only what this mod calls.
package appeng.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public record DimensionalBlockPos(Level level, BlockPos pos) {
    public BlockPos getPos() {
        return pos;
    }
}
