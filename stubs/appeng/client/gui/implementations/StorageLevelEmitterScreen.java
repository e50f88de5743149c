// Stand-in for AE2's StorageLevelEmitterScreen: a shape; shows the crafting control with the card.
package appeng.client.gui.implementations;

import appeng.core.definitions.AEItems;
import appeng.menu.implementations.StorageLevelEmitterMenu;

public class StorageLevelEmitterScreen {
    private final StorageLevelEmitterMenu menu;
    public boolean craftingModeVisible;

    public StorageLevelEmitterScreen(StorageLevelEmitterMenu menu) {
        this.menu = menu;
    }

    public void updateBeforeRender() {
        craftingModeVisible = menu.hasUpgrade(AEItems.CRAFTING_CARD);
    }
}
