// Stand-in for AE2's AEBaseMenu: only what this mod calls.
package appeng.menu;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.menu.locator.MenuHostLocator;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    private final Inventory playerInventory;
    private final Object host;
    /**
     * Always the empty source in this stub, unlike AE2, where a menu acts for its player and host.
     */
    private final IActionSource actionSource = IActionSource.empty();
    private boolean validMenu = true;
    @Nullable
    private MenuHostLocator locator;
    @Nullable
    private IUpgradeInventory upgrades;

    public AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id);
        this.playerInventory = playerInventory;
        this.host = host;
    }

    public Player getPlayer() {
        return playerInventory.player;
    }

    public boolean isValidMenu() {
        return validMenu;
    }

    public void setValidMenu(boolean validMenu) {
        this.validMenu = validMenu;
    }

    public Object getTarget() {
        return host;
    }

    @Nullable
    public MenuHostLocator getLocator() {
        return locator;
    }

    public void setLocator(MenuHostLocator locator) {
        this.locator = locator;
    }

    @Nullable
    public IGridNode getGridNode() {
        return host instanceof IActionHost actionHost ? actionHost.getActionableNode() : null;
    }

    public IActionSource getActionSource() {
        return actionSource;
    }

    /**
     * Only stores the inventory here; AE2's setupUpgrades also adds a menu slot for each card.
     */
    protected void setupUpgrades(IUpgradeInventory upgrades) {
        this.upgrades = upgrades;
    }

    @Nullable
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    public boolean hasUpgrade(ItemLike upgradeCard) {
        return upgrades != null && upgrades.isInstalled(upgradeCard);
    }
}
