// Stand-in for AE2's AppEngInternalInventory: a plain slot inventory with a change hook.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class AppEngInternalInventory implements InternalInventory {
    private final ItemStack[] stacks;

    public AppEngInternalInventory(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onChanged();
    }

    /**
     * Does nothing here; AE2's inventory tells its host of each change.
     */
    protected void onChanged() {
    }
}
