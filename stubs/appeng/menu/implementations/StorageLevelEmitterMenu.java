// Stand-in for AE2's StorageLevelEmitterMenu: only what this mod calls.
package appeng.menu.implementations;

import appeng.api.upgrades.IUpgradeableObject;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class StorageLevelEmitterMenu extends AEBaseMenu {
    public static final MenuType<StorageLevelEmitterMenu> TYPE =
            MenuOpener.register(IUpgradeableObject.class, StorageLevelEmitterMenu::new);

    public StorageLevelEmitterMenu(int id, Inventory playerInventory, IUpgradeableObject host) {
        super(TYPE, id, playerInventory, host);
        // Only the upgrade slots are set up in this stub; AE2's level emitter menu also adds a
        // config slot for the watched key.
        setupUpgrades(host.getUpgrades());
    }
}
