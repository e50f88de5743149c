// Stand-in for AE2's IOBusMenu: only what this mod calls.
package appeng.menu.implementations;

import appeng.api.upgrades.IUpgradeableObject;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class IOBusMenu extends AEBaseMenu {
    public static final MenuType<IOBusMenu> TYPE = MenuOpener.register(IUpgradeableObject.class, IOBusMenu::new);

    public IOBusMenu(int id, Inventory playerInventory, IUpgradeableObject host) {
        super(TYPE, id, playerInventory, host);
        // Only the upgrade slots are set up in this stub; AE2's bus menu also adds the bus's
        // filter config slots.
        setupUpgrades(host.getUpgrades());
    }
}
