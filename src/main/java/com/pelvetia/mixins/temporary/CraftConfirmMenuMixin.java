/*
 * Keeps an optional temporary pseudo-crafting provider on each confirm menu. When the menu begins
 * its crafting calculation, the requester argument it passes is swapped for a wrapper. Nothing
 * changes while the provider is null.
 */
package com.pelvetia.mixins.temporary;

import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.menu.me.crafting.CraftConfirmMenu;

import com.pelvetia.crafting.TemporaryPseudoCraftingProvider;
import com.pelvetia.temporary.TemporaryPseudoCraftConfirmMenu;
import com.pelvetia.temporary.TemporaryPseudoCraftingRequester;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * While a temporary provider is set, the menu plans through a TemporaryPseudoCraftingRequester, so
 * CraftingCompatibilityRegistry hands its pattern and provider to the calculation.
 */
@Mixin(CraftConfirmMenu.class)
public abstract class CraftConfirmMenuMixin implements TemporaryPseudoCraftConfirmMenu {
    /**
     * Null by default and after clearing, which leaves the menu's planning as the host does it.
     */
    @Unique
    @Nullable
    private TemporaryPseudoCraftingProvider pelvetia$temporaryProvider;

    /**
     * This only affects calculations that planJob begins after the call; a calculation already
     * running keeps the requester it was started with.
     */
    @Override
    public void pelvetia$setTemporaryPseudoCraftingProvider(@Nullable TemporaryPseudoCraftingProvider provider) {
        this.pelvetia$temporaryProvider = provider;
    }

    /**
     * Index 1 is the requester argument of beginCraftingCalculation (the Level is index 0). With
     * require = 1, applying the mixin fails if planJob no longer makes that call.
     */
    @ModifyArg(
            method = "planJob",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/api/networking/crafting/ICraftingService;beginCraftingCalculation(Lnet/minecraft/world/level/Level;Lappeng/api/networking/crafting/ICraftingSimulationRequester;Lappeng/api/stacks/AEKey;JLappeng/api/networking/crafting/CalculationStrategy;)Ljava/util/concurrent/Future;"),
            index = 1,
            require = 1)
    private ICraftingSimulationRequester pelvetia$planWithTemporaryProvider(ICraftingSimulationRequester requester) {
        // The field is read once so that the null check and the wrapping see the same provider.
        var provider = this.pelvetia$temporaryProvider;
        // The host's requester is wrapped rather than replaced, so the original stays reachable
        // inside the wrapper.
        return provider == null ? requester : new TemporaryPseudoCraftingRequester(requester, provider);
    }
}
