// Stand-in for AE2's CraftConfirmMenu: plans a job on the grid, shows the plan, starts it.
package appeng.menu.me.crafting;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ITerminalHost;
import appeng.core.AELog;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public class CraftConfirmMenu extends AEBaseMenu {
    public static final MenuType<CraftConfirmMenu> TYPE = MenuOpener.register(ITerminalHost.class, CraftConfirmMenu::new);

    @Nullable
    private Future<ICraftingPlan> job;
    @Nullable
    private ICraftingPlan plan;

    public CraftConfirmMenu(int id, Inventory playerInventory, ITerminalHost host) {
        super(TYPE, id, playerInventory, host);
    }

    // Starts the calculation; false when the terminal has no grid.
    public boolean planJob(AEKey what, int amount, CalculationStrategy strategy) {
        if (job != null) {
            job.cancel(true);
        }
        plan = null;
        var node = getGridNode();
        if (node == null || node.getGrid() == null) {
            job = null;
            return false;
        }
        job = node.getGrid().getCraftingService().beginCraftingCalculation(
                getPlayer().level(), this::getActionSource, what, amount, strategy);
        return true;
    }

    @Override
    public void broadcastChanges() {
        if (job != null && job.isDone()) {
            try {
                plan = job.get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                AELog.info("Crafting calculation failed: %s", e);
                plan = null;
            }
            job = null;
        }
        super.broadcastChanges();
    }

    @Nullable
    public ICraftingPlan getPlan() {
        return plan;
    }

    // Submits the finished plan to any suitable CPU; the menu keeps the plan if that fails.
    public void startJob() {
        var node = getGridNode();
        if (plan == null || node == null || node.getGrid() == null) {
            return;
        }
        // Always passes null as the target, so the grid picks the CPU; AE2 passes the CPU chosen
        // in the menu, and on success it leaves the confirm screen rather than only dropping the
        // plan.
        var result = node.getGrid().getCraftingService().submitJob(plan, null, null, true, getActionSource());
        if (result.successful()) {
            plan = null;
        }
    }
}
