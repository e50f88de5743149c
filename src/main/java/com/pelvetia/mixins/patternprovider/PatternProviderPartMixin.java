/*
 * Applies the same upgrade-inventory scheme to the pattern provider part: one lazily created slot,
 * saved after writeToNBT, loaded after readFromNBT, added to the drops and cleared with the part.
 * On a change it calls saveChanges on the part, where the block entity uses setChanged, and then
 * refreshes the logic's patterns.
 */
package com.pelvetia.mixins.patternprovider;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.core.definitions.AEParts;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.parts.crafting.PatternProviderPart;

import com.pelvetia.upgrade.PatternProviderUpgradeHost;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PatternProviderPart.class)
public abstract class PatternProviderPartMixin implements IUpgradeableObject, PatternProviderUpgradeHost {
    /**
     * Uses the same key as the block entity mixin, so both forms save their upgrades under the
     * same name.
     */
    @Unique
    private static final String PELVETIA_UPGRADES_TAG = "pelvetia:upgrades";

    @Final
    @Shadow
    protected PatternProviderLogic logic;

    @Unique
    private IUpgradeInventory pelvetia$upgrades;

    /**
     * Created on the first call from getUpgrades, the menu, save, load, drops or clear. It has one
     * slot, is tied to AEParts.PATTERN_PROVIDER, and its change callback is the method below.
     */
    @Unique
    private IUpgradeInventory pelvetia$upgrades() {
        if (pelvetia$upgrades == null) {
            pelvetia$upgrades = UpgradeInventories.forMachine(
                    AEParts.PATTERN_PROVIDER,
                    1,
                    this::pelvetia$onUpgradesChanged
            );
        }
        return pelvetia$upgrades;
    }

    @Unique
    private void pelvetia$onUpgradesChanged() {
        ((PatternProviderPart) (Object) this).saveChanges();
        // Runs after saveChanges so the card change is both saved and applied to the pattern list.
        logic.updatePatterns();
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return pelvetia$upgrades();
    }

    @Override
    public IUpgradeInventory pelvetia$getUpgrades() {
        return pelvetia$upgrades();
    }

    /**
     * The tag name must match the one read in pelvetia$loadUpgrades.
     */
    @Inject(method = "writeToNBT", at = @At("TAIL"), require = 1)
    private void pelvetia$saveUpgrades(CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // The tag name must match the one read in pelvetia$loadUpgrades.
        pelvetia$upgrades().writeToNBT(data, PELVETIA_UPGRADES_TAG, registries);
    }

    @Inject(method = "readFromNBT", at = @At("TAIL"), require = 1)
    private void pelvetia$loadUpgrades(CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // Runs after the part's own reading has finished.
        pelvetia$upgrades().readFromNBT(data, PELVETIA_UPGRADES_TAG, registries);
    }

    @Inject(method = "addAdditionalDrops", at = @At("TAIL"), require = 1)
    private void pelvetia$dropUpgrades(List<ItemStack> drops, boolean wrench, CallbackInfo ci) {
        for (var upgrade : pelvetia$upgrades()) {
            drops.add(upgrade);
        }
    }

    @Inject(method = "clearContent", at = @At("TAIL"), require = 1)
    private void pelvetia$clearUpgrades(CallbackInfo ci) {
        // Runs after the part's own clearContent, so the card is removed along with the rest of
        // its contents.
        pelvetia$upgrades().clear();
    }
}
