// Stand-in for AE2's IUpgradeInventory: only what this mod calls.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory extends InternalInventory {
    boolean isInstalled(ItemLike upgradeCard);

    void writeToNBT(CompoundTag data, String subtag, HolderLookup.Provider registries);

    void readFromNBT(CompoundTag data, String subtag, HolderLookup.Provider registries);
}
