/*
 * Adds upgrade slots to the pattern provider menu once its constructor has finished, using the
 * upgrade inventory that the host mixins add. The constructor here exists only because the class
 * extends AEBaseMenu, which lets it call setupUpgrades; the menu is not built through it.
 */
package com.pelvetia.mixins.patternprovider;

import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.implementations.PatternProviderMenu;

import com.pelvetia.upgrade.PatternProviderUpgradeHost;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PatternProviderMenu.class)
public abstract class PatternProviderMenuMixin extends AEBaseMenu {
    protected PatternProviderMenuMixin(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id, playerInventory, host);
    }

    @Inject(method = "<init>", at = @At("TAIL"), require = 1)
    private void pelvetia$addUpgradeSlot(MenuType<? extends PatternProviderMenu> menuType, int id,
                                        Inventory playerInventory, PatternProviderLogicHost host, CallbackInfo ci) {
        // A host without the upgrade interface gets no upgrade slots. The block entity and part
        // mixins both implement it.
        if (host instanceof PatternProviderUpgradeHost upgraded) {
            setupUpgrades(upgraded.pelvetia$getUpgrades());
        }
    }
}
