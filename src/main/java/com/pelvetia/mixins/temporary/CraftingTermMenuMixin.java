/*
 * Adds to AE2's crafting terminal menu the server-side step that starts a temporary pseudo
 * crafting request. It checks the player, menu validity, grid and host, then opens the
 * craft-confirmation menu through MenuOpener and attaches the provider to it. It then plans a job
 * for the first output of the provider's pattern, reporting missing items. If planning fails, the
 * provider is detached and the confirm menu is marked invalid. The boolean result says whether a
 * plan was started.
 */
package com.pelvetia.mixins.temporary;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.storage.ITerminalHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.menu.me.items.CraftingTermMenu;

import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;
import com.pelvetia.temporary.TemporaryPseudoCraftConfirmMenu;
import com.pelvetia.temporary.TemporaryPseudoCraftingTermMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CraftingTermMenu.class)
public abstract class CraftingTermMenuMixin extends AEBaseMenu implements TemporaryPseudoCraftingTermMenu {
    protected CraftingTermMenuMixin(MenuType<?> menuType, int id, Inventory inventory, Object host) {
        super(menuType, id, inventory, host);
    }

    @Override
    public boolean pelvetia$startTemporaryPseudoCrafting(TemporaryPseudoCraftingProvider provider) {
        // The double cast goes through Object because the mixin class is not a subtype of
        // CraftingTermMenu at compile time.
        var self = (CraftingTermMenu) (Object) this;
        // MenuOpener.open is the last condition, so the confirmation menu is only opened once
        // every earlier check has passed; any failure returns false before the provider is
        // touched.
        if (!(self.getPlayer() instanceof ServerPlayer player)
                || !self.isValidMenu()
                || self.getGridNode() == null
                || self.getGridNode().getGrid() == null
                || !(self.getTarget() instanceof ITerminalHost)
                || self.getLocator() == null
                || !MenuOpener.open(CraftConfirmMenu.TYPE, player, self.getLocator())) {
            return false;
        }

        // Opening can leave a different menu current, and the provider is only attached to a real
        // CraftConfirmMenu.
        if (!(player.containerMenu instanceof CraftConfirmMenu confirmMenu)) {
            return false;
        }

        ((TemporaryPseudoCraftConfirmMenu) confirmMenu).pelvetia$setTemporaryPseudoCraftingProvider(provider);
        // The provider is attached before planning. Math.toIntExact throws if the first output's
        // amount does not fit in an int.
        var output = provider.pattern().getOutputs().getFirst();
        if (!confirmMenu.planJob(
                output.what(),
                Math.toIntExact(output.amount()),
                CalculationStrategy.REPORT_MISSING_ITEMS)) {
            ((TemporaryPseudoCraftConfirmMenu) confirmMenu).pelvetia$setTemporaryPseudoCraftingProvider(null);
            // After a failed plan, the provider is detached and the menu invalidated, so the
            // confirm menu is not left holding a half-set request.
            confirmMenu.setValidMenu(false);
            return false;
        }

        // Pushes the planned state to the client.
        confirmMenu.broadcastChanges();
        return true;
    }
}
