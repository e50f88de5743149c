// Stand-in for AE2's grid node: joins an owner (a machine) to its grid.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class GridNode implements IGridNode {
    private final Grid grid;
    private final Object owner;
    @Nullable
    private final Object service;
    @Nullable
    private final Runnable ticker;

    GridNode(Grid grid, Object owner, @Nullable Object service, @Nullable Runnable ticker) {
        this.grid = grid;
        this.owner = owner;
        this.service = service;
        this.ticker = ticker;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    // The machine logic behind the node answers for every type it implements.
    @Override
    @Nullable
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    public Level getLevel() {
        return grid.getLevel();
    }

    void tick() {
        if (ticker != null) {
            ticker.run();
        }
    }
}
