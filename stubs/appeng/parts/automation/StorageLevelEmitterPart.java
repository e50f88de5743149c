// Stand-in for AE2's level emitter: on while the network holds its key or, with a crafting card, while a CPU needs it.
package appeng.parts.automation;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEKey;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.AEParts;
import appeng.me.Grid;
import appeng.me.service.CraftingService;
import appeng.parts.AEBasePart;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class StorageLevelEmitterPart extends AEBasePart implements IUpgradeableObject {
    // The host's crafting card fits the machine.
    static {
        Upgrades.add(AEItems.CRAFTING_CARD, AEParts.LEVEL_EMITTER, 1);
    }

    private final IGridNode node;
    private final AEKey what;
    private final IUpgradeInventory upgrades = UpgradeInventories.forMachine(AEParts.LEVEL_EMITTER, 1, this::configureWatchers);
    private boolean watchesCrafting;

    public StorageLevelEmitterPart(Grid grid, @Nullable IPartHost host, AEKey what) {
        super(host);
        this.what = what;
        this.node = grid.addNode(this, this, null);
        configureWatchers();
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    // With a crafting card the emitter answers crafting requests, so it drives its machine directly.
    public boolean hasDirectOutput() {
        return isUpgradedWith(AEItems.CRAFTING_CARD);
    }

    // The keys the grid's crafting may ask this emitter for.
    public Set<AEKey> getEmitableItems() {
        return isUpgradedWith(AEItems.CRAFTING_CARD) ? Set.of(what) : Set.of();
    }

    // Watches crafting requests with a crafting card, else the network's stock.
    private void configureWatchers() {
        watchesCrafting = isUpgradedWith(AEItems.CRAFTING_CARD);
    }

    public boolean isEmitting() {
        var grid = node.getGrid();
        return watchesCrafting ? ((CraftingService) grid.getCraftingService()).isRequesting(what)
                : grid.getStorageService().getInventory().extract(what, 1, Actionable.SIMULATE, IActionSource.empty()) > 0;
    }
}
