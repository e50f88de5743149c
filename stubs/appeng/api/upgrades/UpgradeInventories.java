// Stand-in for AE2's UpgradeInventories: only what this mod calls.
package appeng.api.upgrades;

import appeng.api.stacks.AEItemKey;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class UpgradeInventories {
    // Slots hold one card each and take only cards that Upgrades.add registered for the machine,
    // up to their maximum.
    public static IUpgradeInventory forMachine(ItemLike machine, int slots, MachineUpgradesChanged changeListener) {
        return new MachineUpgradeInventory(machine, slots, changeListener);
    }

    private static final class MachineUpgradeInventory extends AppEngInternalInventory implements IUpgradeInventory {
        private final ItemLike machine;
        private final MachineUpgradesChanged changeListener;

        private MachineUpgradeInventory(ItemLike machine, int slots, MachineUpgradesChanged changeListener) {
            super(slots);
            this.machine = machine;
            this.changeListener = changeListener;
        }

        @Override
        protected void onChanged() {
            changeListener.onUpgradesChanged();
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            int installed = 0;
            for (int other = 0; other < size(); other++) {
                if (other != slot && getStackInSlot(other).getItem() == stack.getItem()) {
                    installed++;
                }
            }
            return installed < Upgrades.getMaxInstallable(stack.getItem(), machine);
        }

        @Override
        public boolean isInstalled(ItemLike upgradeCard) {
            for (var stack : this) {
                if (stack.getItem() == upgradeCard.asItem()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void writeToNBT(CompoundTag data, String subtag, HolderLookup.Provider registries) {
            var list = new ListTag();
            for (int slot = 0; slot < size(); slot++) {
                var key = AEItemKey.of(getStackInSlot(slot));
                if (key != null) {
                    var entry = key.toTag(registries);
                    entry.putInt("Slot", slot);
                    entry.putInt("Count", getStackInSlot(slot).getCount());
                    list.add(entry);
                }
            }
            data.put(subtag, list);
        }

        @Override
        public void readFromNBT(CompoundTag data, String subtag, HolderLookup.Provider registries) {
            clear();
            var list = data.getList(subtag, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                var entry = list.getCompound(i);
                var key = AEItemKey.fromTag(registries, entry);
                int slot = entry.getInt("Slot");
                if (key != null && slot >= 0 && slot < size()) {
                    setItemDirect(slot, key.toStack(entry.getInt("Count")));
                }
            }
        }
    }
}
