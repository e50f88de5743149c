// Stand-in for AE2's grid: nodes and services; the setup surface for tests and the example.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.hooks.ticking.TickHandler;
import appeng.me.service.CraftingService;
import appeng.me.service.StorageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Grid implements IGrid {
    @Nullable
    private final Level level;
    private final List<GridNode> nodes = new ArrayList<>();
    private final CraftingService craftingService = new CraftingService(this);
    private final StorageService storageService = new StorageService(craftingService);

    public Grid(@Nullable Level level) {
        this.level = level;
    }

    @Override
    public StorageService getStorageService() {
        return storageService;
    }

    @Override
    public CraftingService getCraftingService() {
        return craftingService;
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    // A machine joins through a node it owns; service answers getService, ticker runs every grid tick.
    public IGridNode addNode(Object owner, @Nullable Object service, @Nullable Runnable ticker) {
        var node = new GridNode(this, owner, service, ticker);
        nodes.add(node);
        craftingService.addNode(node, null);
        return node;
    }

    // One server tick: machines first, then calculations and CPUs.
    public void tick() {
        TickHandler.instance().tick();
        for (var node : List.copyOf(nodes)) {
            node.tick();
        }
        craftingService.tick();
    }

    // Plans like a terminal does: begins the calculation and ticks until it is done.
    public ICraftingPlan calculate(AEKey what, long amount) throws InterruptedException, ExecutionException {
        var plan = craftingService.beginCraftingCalculation(level, IActionSource::empty, what, amount,
                CalculationStrategy.REPORT_MISSING_ITEMS);
        while (!plan.isDone()) {
            tick();
        }
        return plan.get();
    }
}
