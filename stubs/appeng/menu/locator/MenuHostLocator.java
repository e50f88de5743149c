// Stand-in for AE2's menu host locator: finds the object a menu is opened for.
package appeng.menu.locator;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface MenuHostLocator {
    @Nullable
    Object locate(Player player);
}
