/*
 * When a pattern provider has the pseudo-crafting card installed, it offers wrapped versions of
 * its patterns. Before pushPattern runs, the pattern it receives is unwrapped. The host must
 * implement PatternProviderUpgradeHost, which the block entity and part mixins add; other hosts,
 * or hosts without the card, return their patterns unchanged.
 */
package com.pelvetia.mixins.patternprovider;

import appeng.api.crafting.IPatternDetails;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;

import com.pelvetia.PELVETIAItems;
import com.pelvetia.crafting.PseudoPatternDetails;
import com.pelvetia.upgrade.PatternProviderUpgradeHost;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PatternProviderLogic.class)
public abstract class PatternProviderLogicMixin {
    @Final
    @Shadow
    private PatternProviderLogicHost host;

    @Inject(method = "getAvailablePatterns", at = @At("RETURN"), cancellable = true, require = 1)
    private void pelvetia$wrapProcessingPatterns(CallbackInfoReturnable<List<IPatternDetails>> cir) {
        if (host instanceof PatternProviderUpgradeHost upgraded
                && upgraded.pelvetia$getUpgrades().isInstalled(PELVETIAItems.PSEUDO_CRAFTING_CARD.get())) {
            // Each pattern goes through PseudoPatternDetails.wrap, and the wrapped list is rebuilt
            // on every call.
            var wrapped = cir.getReturnValue().stream()
                    .map(PseudoPatternDetails::wrap)
                    .toList();
            cir.setReturnValue(wrapped);
        }
    }

    @ModifyVariable(method = "pushPattern", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
    private IPatternDetails pelvetia$unwrapPatternBeforePush(IPatternDetails patternDetails) {
        // Runs at the start of every push, so the rest of pushPattern works on the result of
        // unwrap whether or not the card is installed.
        return PseudoPatternDetails.unwrap(patternDetails);
    }
}
