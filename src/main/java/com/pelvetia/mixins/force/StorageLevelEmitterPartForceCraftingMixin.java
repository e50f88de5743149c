/*
 * Sends each crafting-card test of the storage level emitter part through ForceCraftingCards,
 * reading the part's upgrade inventory afresh on every call. The three redirects share one body
 * but must stay separate, because each is bound to its target method by name. With require = 1 on
 * each, mixin application fails if any of the three call sites disappears. If one redirect were
 * dropped, that method alone would test for the original card while the other two accepted the
 * force card.
 */
package com.pelvetia.mixins.force;

import appeng.parts.automation.StorageLevelEmitterPart;

import com.pelvetia.force.ForceCraftingCards;

import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets the storage level emitter use its crafting behavior with the force crafting card.
 *
 * <p>This mixin redirects the three <code>isUpgradedWith</code> checks in
 * {@code hasDirectOutput}, {@code getEmitableItems} and {@code configureWatchers} to
 * {@link ForceCraftingCards#isCraftingEnabled}.</p>
 *
 * <p>The screen's crafting controls are handled by
 * {@link com.pelvetia.mixins.force.StorageLevelEmitterScreenForceCraftingMixin}.</p>
 */
@Mixin(StorageLevelEmitterPart.class)
public abstract class StorageLevelEmitterPartForceCraftingMixin {
    @Redirect(
            method = "hasDirectOutput",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/parts/automation/StorageLevelEmitterPart;isUpgradedWith(Lnet/minecraft/world/level/ItemLike;)Z"),
            require = 1)
    private boolean pelvetia$acceptForceCraftingCardForOutput(StorageLevelEmitterPart part, ItemLike card) {
        // The card argument is ignored; the part's whole upgrade inventory is passed instead.
        return ForceCraftingCards.isCraftingEnabled(part.getUpgrades());
    }

    @Redirect(
            method = "getEmitableItems",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/parts/automation/StorageLevelEmitterPart;isUpgradedWith(Lnet/minecraft/world/level/ItemLike;)Z"),
            require = 1)
    private boolean pelvetia$acceptForceCraftingCardForEmission(StorageLevelEmitterPart part, ItemLike card) {
        // Same test as for hasDirectOutput, so emission and output agree on whether crafting is
        // enabled.
        return ForceCraftingCards.isCraftingEnabled(part.getUpgrades());
    }

    @Redirect(
            method = "configureWatchers",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/parts/automation/StorageLevelEmitterPart;isUpgradedWith(Lnet/minecraft/world/level/ItemLike;)Z"),
            require = 1)
    private boolean pelvetia$acceptForceCraftingCardForWatchers(StorageLevelEmitterPart part, ItemLike card) {
        // Watchers are configured from the same answer as the two methods above.
        return ForceCraftingCards.isCraftingEnabled(part.getUpgrades());
    }
}
