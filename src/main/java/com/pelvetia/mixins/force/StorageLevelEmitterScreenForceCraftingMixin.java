package com.pelvetia.mixins.force;

import appeng.client.gui.implementations.StorageLevelEmitterScreen;
import appeng.menu.implementations.StorageLevelEmitterMenu;

import com.pelvetia.force.ForceCraftingCards;

import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Shows the crafting controls for a force crafting card too.
 *
 * <p>The menu itself stays unmodified; this redirects the {@link StorageLevelEmitterMenu#hasUpgrade
 * hasUpgrade} check in {@link StorageLevelEmitterScreen#updateBeforeRender()} to
 * {@link ForceCraftingCards#isCraftingEnabled}.</p>
 */
@Mixin(StorageLevelEmitterScreen.class)
public abstract class StorageLevelEmitterScreenForceCraftingMixin {
    /**
     * There is no ordinal, so every hasUpgrade call in updateBeforeRender is redirected, and all
     * of them answer isCraftingEnabled.
     */
    @Redirect(
            method = "updateBeforeRender",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/menu/implementations/StorageLevelEmitterMenu;hasUpgrade(Lnet/minecraft/world/level/ItemLike;)Z"),
            require = 1)
    private boolean pelvetia$showCraftingControlsForForceCard(StorageLevelEmitterMenu menu, ItemLike card) {
        return ForceCraftingCards.isCraftingEnabled(menu.getUpgrades());
    }
}
