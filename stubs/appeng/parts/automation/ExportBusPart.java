// Stand-in for AE2's export bus: moves its key out of the network each tick, crafting it on request.
package appeng.parts.automation;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.AEParts;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.Grid;
import appeng.parts.AEBasePart;

import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class ExportBusPart extends AEBasePart implements ICraftingRequester, IUpgradeableObject {
    // The host's crafting card fits the machine.
    static {
        // Only the crafting card is registered here; AE2 also fits other cards, such as speed
        // cards.
        Upgrades.add(AEItems.CRAFTING_CARD, AEParts.EXPORT_BUS, 1);
    }

    /**
     * Fixed in this stub; AE2's IO buses move more per operation with each speed card installed.
     */
    private static final long AMOUNT_PER_TICK = 1;

    private final IGridNode node;
    private final AEKey what;
    private final IUpgradeInventory upgrades = UpgradeInventories.forMachine(AEParts.EXPORT_BUS, 1, this::saveChanges);
    private final IActionSource actionSource = IActionSource.empty();
    // What reached the inventory in front of the bus.
    private final KeyCounter exported = new KeyCounter();
    @Nullable
    private Future<ICraftingPlan> calculation;
    @Nullable
    private CraftingLink link;

    public ExportBusPart(Grid grid, @Nullable IPartHost host, AEKey what) {
        super(host);
        this.what = what;
        this.node = grid.addNode(this, this, this::tick);
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    public KeyCounter getExported() {
        return exported;
    }

    protected boolean isCraftingEnabled() {
        return isUpgradedWith(AEItems.CRAFTING_CARD);
    }

    private void tick() {
        var grid = node.getGrid();
        if (calculation != null && calculation.isDone()) {
            if (calculation.state() == Future.State.SUCCESS
                    && grid.getCraftingService().submitJob(calculation.resultNow(), this, null, false, actionSource)
                            instanceof CraftingSubmitResult result) {
                link = result.link() instanceof CraftingLink submitted ? submitted : null;
            }
            calculation = null;
        }
        // Takes from storage on every tick with no target check; AE2 exports only what the
        // inventory in front accepts.
        long moved = grid.getStorageService().getInventory().extract(what, AMOUNT_PER_TICK, Actionable.MODULATE, actionSource);
        if (moved > 0) {
            exported.add(what, moved);
        }
        // What the network lacks is crafted, one request at a time.
        if (moved < AMOUNT_PER_TICK && isCraftingEnabled() && calculation == null && (link == null || link.isDone())) {
            calculation = grid.getCraftingService().beginCraftingCalculation(node.getLevel(), () -> actionSource, what,
                    AMOUNT_PER_TICK - moved, CalculationStrategy.REPORT_MISSING_ITEMS);
        }
    }
}
