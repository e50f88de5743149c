/*
 * Lets InterfaceLogic serve as a ForceCraftingRequester, so a caller can ask whether a plan may be
 * force started, and sends its two crafting-card tests through ForceCraftingCards. All three entry
 * points read the same live upgrade inventory and the mixin caches nothing, so the answers follow
 * cards as they are inserted or removed. Each redirect drops the card argument the original call
 * passed, so the card the original code named no longer affects the result.
 */
package com.pelvetia.mixins.force;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.helpers.InterfaceLogic;

import com.pelvetia.force.ForceCraftingCards;
import com.pelvetia.force.ForceCraftingRequester;

import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Interface-side force crafting behavior.
 *
 * <ul>
 *   <li>{@link #pelvetia$canForceStartCrafting} allows force starting a plan when the force crafting
 *       card is installed.</li>
 *   <li>{@link #pelvetia$acceptForceCraftingCard} and {@link #pelvetia$keepCraftingWhileForceCardInstalled}
 *       replace the crafting card checks in {@code handleCrafting} and {@code onUpgradesChanged} with
 *       {@link ForceCraftingCards#isCraftingEnabled}.</li>
 * </ul>
 */
@Mixin(InterfaceLogic.class)
public abstract class InterfaceLogicForceCraftingMixin implements ForceCraftingRequester {
    /**
     * Bound at load time to InterfaceLogic's own getUpgrades, so the mixin reads the interface's
     * real upgrade slots.
     */
    @Shadow
    public abstract IUpgradeInventory getUpgrades();

    @Override
    public boolean pelvetia$canForceStartCrafting(ICraftingPlan plan) {
        // The plan argument is not consulted; only the installed upgrades decide.
        return ForceCraftingCards.isForceCraftingEnabled(this.getUpgrades());
    }

    @Redirect(
            method = "handleCrafting",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/api/upgrades/IUpgradeInventory;isInstalled(Lnet/minecraft/world/level/ItemLike;)Z"),
            require = 1)
    private boolean pelvetia$acceptForceCraftingCard(IUpgradeInventory upgrades, ItemLike upgradeCard) {
        return ForceCraftingCards.isCraftingEnabled(upgrades);
    }

    /**
     * require = 1 makes mixin application fail if onUpgradesChanged no longer contains this call,
     * instead of silently leaving the original check in place.
     */
    @Redirect(
            method = "onUpgradesChanged",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/api/upgrades/IUpgradeInventory;isInstalled(Lnet/minecraft/world/level/ItemLike;)Z"),
            require = 1)
    private boolean pelvetia$keepCraftingWhileForceCardInstalled(IUpgradeInventory upgrades, ItemLike upgradeCard) {
        return ForceCraftingCards.isCraftingEnabled(upgrades);
    }
}
