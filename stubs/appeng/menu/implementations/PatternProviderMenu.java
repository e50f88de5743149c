// Stand-in for AE2's PatternProviderMenu: only what this mod calls.
package appeng.menu.implementations;

import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class PatternProviderMenu extends AEBaseMenu {
    public static final MenuType<PatternProviderMenu> TYPE = MenuOpener.register(PatternProviderLogicHost.class,
            (id, playerInventory, host) -> new PatternProviderMenu(PatternProviderMenu.TYPE, id, playerInventory, host));

    // The only constructor: the mod's menu mixin injects at its TAIL.
    public PatternProviderMenu(MenuType<? extends PatternProviderMenu> menuType, int id, Inventory playerInventory,
            PatternProviderLogicHost host) {
        super(menuType, id, playerInventory, host);
    }
}
