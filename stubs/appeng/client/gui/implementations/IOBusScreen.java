// Stand-in for AE2's IOBusScreen: a shape; shows each control when its card is installed.
package appeng.client.gui.implementations;

import appeng.core.definitions.AEItems;
import appeng.menu.implementations.IOBusMenu;

public class IOBusScreen {
    private final IOBusMenu menu;
    public boolean redstoneModeVisible;
    public boolean fuzzyModeVisible;
    public boolean craftingModeVisible;

    public IOBusScreen(IOBusMenu menu) {
        this.menu = menu;
    }

    public void updateBeforeRender() {
        redstoneModeVisible = menu.hasUpgrade(AEItems.REDSTONE_CARD);
        fuzzyModeVisible = menu.hasUpgrade(AEItems.FUZZY_CARD);
        craftingModeVisible = menu.hasUpgrade(AEItems.CRAFTING_CARD);
    }
}
