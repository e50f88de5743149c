// Stand-in for AE2's InternalInventory: a fixed row of item slots.
package appeng.api.inventories;

import java.util.ArrayList;
import java.util.Iterator;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory extends Iterable<ItemStack> {
    int size();

    ItemStack getStackInSlot(int slot);

    void setItemDirect(int slot, ItemStack stack);

    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    // Puts the stack into empty slots that accept it and returns what did not fit.
    default ItemStack addItems(ItemStack stack) {
        var rest = stack.copy();
        for (int slot = 0; slot < size() && !rest.isEmpty(); slot++) {
            if (getStackInSlot(slot).isEmpty() && isItemValid(slot, rest)) {
                int moved = Math.min(rest.getCount(), getSlotLimit(slot));
                setItemDirect(slot, rest.copyWithCount(moved));
                rest = rest.copyWithCount(rest.getCount() - moved);
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    default void clear() {
        for (int slot = 0; slot < size(); slot++) {
            setItemDirect(slot, ItemStack.EMPTY);
        }
    }

    // The non-empty stacks, in slot order.
    @Override
    default Iterator<ItemStack> iterator() {
        var stacks = new ArrayList<ItemStack>();
        for (int slot = 0; slot < size(); slot++) {
            if (!getStackInSlot(slot).isEmpty()) {
                stacks.add(getStackInSlot(slot));
            }
        }
        return stacks.iterator();
    }
}
