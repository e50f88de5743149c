// Stand-in for AE2's CraftingTermMenu: a terminal menu with a 3x3 crafting matrix.
package appeng.menu.me.items;

import appeng.api.inventories.InternalInventory;
import appeng.api.storage.ITerminalHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.me.common.ILinkStatus;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class CraftingTermMenu extends AEBaseMenu {
    public static final MenuType<CraftingTermMenu> TYPE = MenuOpener.register(ITerminalHost.class, CraftingTermMenu::new);

    /**
     * Each menu gets its own empty matrix here; AE2 uses the terminal's stored crafting grid.
     */
    private final InternalInventory craftingMatrix = new AppEngInternalInventory(9);

    public CraftingTermMenu(int id, Inventory playerInventory, ITerminalHost host) {
        super(TYPE, id, playerInventory, host);
    }

    public InternalInventory getCraftingMatrix() {
        return craftingMatrix;
    }

    public ILinkStatus getLinkStatus() {
        return () -> getGridNode() != null && getGridNode().getGrid() != null;
    }
}
