/*
 * Gives the pattern provider block entity a one-slot upgrade inventory, reachable both as its
 * IUpgradeableObject inventory and through PatternProviderUpgradeHost. The inventory is created on
 * first access. It is written under its own tag after the entity's own save, read back after
 * loadTag, added to the drops and emptied by clearContent. Each change marks the entity dirty and
 * then tells the logic to update its patterns, which is where the pseudo-crafting card check in
 * the logic mixin applies.
 */
package com.pelvetia.mixins.patternprovider;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.helpers.patternprovider.PatternProviderLogic;

import com.pelvetia.upgrade.PatternProviderUpgradeHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PatternProviderBlockEntity.class)
public abstract class PatternProviderBlockEntityMixin implements IUpgradeableObject, PatternProviderUpgradeHost {
    @Unique
    private static final String PELVETIA_UPGRADES_TAG = "pelvetia:upgrades";

    @Final
    @Shadow
    protected PatternProviderLogic logic;

    /**
     * Null until first used, so read it only through pelvetia$upgrades().
     */
    @Unique
    private IUpgradeInventory pelvetia$upgrades;

    /**
     * Lazy creation means save, load, drops, clear and the menu all get the same instance no
     * matter which runs first. It has one slot and is tied to AEBlocks.PATTERN_PROVIDER.
     */
    @Unique
    private IUpgradeInventory pelvetia$upgrades() {
        if (pelvetia$upgrades == null) {
            pelvetia$upgrades = UpgradeInventories.forMachine(
                    AEBlocks.PATTERN_PROVIDER,
                    1,
                    this::pelvetia$onUpgradesChanged
            );
        }
        return pelvetia$upgrades;
    }

    @Unique
    private void pelvetia$onUpgradesChanged() {
        ((PatternProviderBlockEntity) (Object) this).setChanged();
        // The entity is marked changed first so the new card is saved. Then the pattern list is
        // refreshed so a card change takes effect.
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

    @Inject(method = "saveAdditional", at = @At("TAIL"), require = 1)
    private void pelvetia$saveUpgrades(CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // The separate tag keeps this data apart from the provider's own keys. It must match the
        // tag read in pelvetia$loadUpgrades.
        pelvetia$upgrades().writeToNBT(data, PELVETIA_UPGRADES_TAG, registries);
    }

    @Inject(method = "loadTag", at = @At("TAIL"), require = 1)
    private void pelvetia$loadUpgrades(CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // Runs after loadTag's own reading and uses the same tag name as the save.
        pelvetia$upgrades().readFromNBT(data, PELVETIA_UPGRADES_TAG, registries);
    }

    @Inject(method = "addAdditionalDrops", at = @At("TAIL"), require = 1)
    private void pelvetia$dropUpgrades(Level level, BlockPos pos, List<ItemStack> drops, CallbackInfo ci) {
        // Each installed upgrade is added to the drops list, but the inventory itself is not
        // emptied here.
        for (var upgrade : pelvetia$upgrades()) {
            drops.add(upgrade);
        }
    }

    @Inject(method = "clearContent", at = @At("TAIL"), require = 1)
    private void pelvetia$clearUpgrades(CallbackInfo ci) {
        // Runs after the entity's own clearContent, so the card is removed along with the
        // provider's contents.
        pelvetia$upgrades().clear();
    }
}
