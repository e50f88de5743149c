/*
 * Lets the export bus decide from its installed upgrades both whether crafting is enabled and
 * whether a plan may be force-started. Both answers go through ForceCraftingCards with the bus's
 * upgrade inventory.
 */
package com.pelvetia.mixins.force;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.parts.automation.ExportBusPart;

import com.pelvetia.force.ForceCraftingCards;
import com.pelvetia.force.ForceCraftingRequester;

import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ExportBusPart.class)
public abstract class ExportBusPartForceCraftingMixin implements ForceCraftingRequester {

    @Override
    public boolean pelvetia$canForceStartCrafting(ICraftingPlan plan) {
        // The plan argument is not consulted, so the answer depends only on the installed
        // upgrades.
        return ForceCraftingCards.isForceCraftingEnabled(((IUpgradeableObject) this).getUpgrades());
    }

    /**
     * Replaces the one upgrade check inside isCraftingEnabled. With require = 1, applying the
     * mixin fails if that call is not found.
     */
    @Redirect(
            method = "isCraftingEnabled",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/parts/automation/ExportBusPart;isUpgradedWith(Lnet/minecraft/world/level/ItemLike;)Z"),
            require = 1)
    private boolean pelvetia$acceptForceCraftingCard(ExportBusPart part, ItemLike card) {
        // The card argument is ignored, so ForceCraftingCards decides instead of a match against
        // one specific item.
        return ForceCraftingCards.isCraftingEnabled(part.getUpgrades());
    }
}
