package com.pelvetia.mixins.force;

import appeng.client.gui.implementations.IOBusScreen;
import appeng.menu.implementations.IOBusMenu;

import com.pelvetia.force.ForceCraftingCards;

import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Shows the crafting controls for the force crafting card too.
 *
 * <p>The third {@link IOBusMenu#hasUpgrade(net.minecraft.world.level.ItemLike)} check in
 * {@link IOBusScreen#updateBeforeRender()} decides whether the crafting controls are shown. The menu
 * itself stays unmodified; this redirect asks {@link ForceCraftingCards#isCraftingEnabled} instead.</p>
 */
@Mixin(IOBusScreen.class)
public abstract class IOBusScreenForceCraftingMixin {
    /**
     * ordinal = 2 picks only the third hasUpgrade call; the earlier calls keep their own checks.
     * With require = 1, the mixin fails to apply if that call is missing, instead of leaving the
     * controls hidden.
     */
    @Redirect(
            method = "updateBeforeRender",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/menu/implementations/IOBusMenu;hasUpgrade(Lnet/minecraft/world/level/ItemLike;)Z",
                    ordinal = 2),
            require = 1)
    private boolean pelvetia$showCraftingControlsForForceCard(IOBusMenu menu, ItemLike card) {
        // The card argument is ignored, so visibility depends only on isCraftingEnabled for the
        // menu's upgrades.
        return ForceCraftingCards.isCraftingEnabled(menu.getUpgrades());
    }
}
