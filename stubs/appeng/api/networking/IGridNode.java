// Stand-in for AE2's IGridNode: only what this mod calls.
package appeng.api.networking;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IGridNode {
    IGrid getGrid();

    @Nullable
    <T> T getService(Class<T> serviceClass);

    Object getOwner();

    Level getLevel();
}
