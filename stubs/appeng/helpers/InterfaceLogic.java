// Stand-in for AE2's interface logic: keeps its configured stock, from the network or crafted on request.
package appeng.helpers;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.AEParts;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.Grid;
import appeng.parts.AEBasePart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class InterfaceLogic implements ICraftingRequester, IUpgradeableObject {
    // The host's crafting card fits the machine.
    static {
        Upgrades.add(AEItems.CRAFTING_CARD, AEBlocks.INTERFACE, 1);
        Upgrades.add(AEItems.CRAFTING_CARD, AEParts.INTERFACE, 1);
    }

    private final IGridNode node;
    private final List<GenericStack> config;
    private final KeyCounter storage = new KeyCounter();
    private final IUpgradeInventory upgrades;
    private final IActionSource actionSource = IActionSource.empty();
    // At most one crafting request per key: its calculation, then its job.
    private final Map<AEKey, Future<ICraftingPlan>> calculations = new HashMap<>();
    private final Map<AEKey, CraftingLink> links = new HashMap<>();

    // Joins the grid with a node whose owner is the interface's block entity or part; each takes its own cards.
    public InterfaceLogic(Grid grid, Object owner, GenericStack... config) {
        this.config = List.of(config);
        this.upgrades = UpgradeInventories.forMachine(owner instanceof AEBasePart ? AEParts.INTERFACE : AEBlocks.INTERFACE, 1,
                this::onUpgradesChanged);
        this.node = grid.addNode(owner, this, this::tick);
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    // What the interface holds.
    public KeyCounter getStorage() {
        return storage;
    }

    private void tick() {
        var craftingService = node.getGrid().getCraftingService();
        for (var it = calculations.entrySet().iterator(); it.hasNext(); ) {
            var calculation = it.next();
            if (calculation.getValue().isDone()) {
                it.remove();
                if (calculation.getValue().state() == Future.State.SUCCESS
                        && craftingService.submitJob(calculation.getValue().resultNow(), this, null, false, actionSource)
                                instanceof CraftingSubmitResult result
                        && result.link() instanceof CraftingLink link) {
                    links.put(calculation.getKey(), link);
                }
            }
        }
        links.values().removeIf(CraftingLink::isDone);
        var network = node.getGrid().getStorageService().getInventory();
        for (var wanted : config) {
            long missing = wanted.amount() - storage.get(wanted.what());
            if (missing > 0) {
                long extracted = network.extract(wanted.what(), missing, Actionable.MODULATE, actionSource);
                storage.add(wanted.what(), extracted);
                if (extracted < missing) {
                    handleCrafting(wanted.what(), missing - extracted);
                }
            }
        }
    }

    // With a crafting card, asks the grid to craft what the network could not give.
    private void handleCrafting(AEKey what, long amount) {
        if (upgrades.isInstalled(AEItems.CRAFTING_CARD) && !calculations.containsKey(what) && !links.containsKey(what)) {
            calculations.put(what, node.getGrid().getCraftingService().beginCraftingCalculation(node.getLevel(),
                    () -> actionSource, what, amount, CalculationStrategy.REPORT_MISSING_ITEMS));
        }
    }

    // Without a crafting card the interface drops the requests it has not submitted yet.
    private void onUpgradesChanged() {
        if (!upgrades.isInstalled(AEItems.CRAFTING_CARD)) {
            calculations.clear();
        }
    }
}
