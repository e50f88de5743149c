// Stand-in for AE2's MenuOpener: creates a registered menu for a located host and makes it the
// player's open menu.
package appeng.menu;

import appeng.menu.locator.MenuHostLocator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public final class MenuOpener {
    private static final Map<MenuType<?>, Registration<?>> MENUS = new HashMap<>();
    private static int nextContainerId;

    public interface Factory<M extends AEBaseMenu, H> {
        M create(int id, Inventory playerInventory, H host);
    }

    private record Registration<H>(Class<H> hostClass, Factory<?, H> factory) {
        AEBaseMenu create(int id, Inventory playerInventory, Object host) {
            return factory.create(id, playerInventory, hostClass.cast(host));
        }
    }

    // Creates the menu type that open() builds with factory for hosts of hostClass.
    public static synchronized <M extends AEBaseMenu, H> MenuType<M> register(Class<H> hostClass, Factory<M, H> factory) {
        var type = new MenuType<M>();
        MENUS.put(type, new Registration<>(hostClass, factory));
        return type;
    }

    public static synchronized boolean open(MenuType<?> type, Player player, MenuHostLocator locator) {
        var registration = MENUS.get(type);
        var host = locator.locate(player);
        if (registration == null || !registration.hostClass().isInstance(host)) {
            return false;
        }
        var menu = registration.create(++nextContainerId, player.getInventory(), host);
        menu.setLocator(locator);
        player.containerMenu = menu;
        return true;
    }
}
