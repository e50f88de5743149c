// Stand-in for AE2's ListCraftingInventory: a counter of keys that reports each change.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;

/**
 * A key counter that calls its listener after each modulated insert or extract that changes an
 * amount; a simulated call changes nothing and reports nothing.
 */
public class ListCraftingInventory implements ICraftingInventory {
    public final KeyCounter list = new KeyCounter();
    private final ChangeListener listener;

    public ListCraftingInventory(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        if (mode == Actionable.MODULATE && amount > 0) {
            list.add(what, amount);
            listener.onChange(what);
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        long extracted = Math.max(0, Math.min(amount, list.get(what)));
        if (mode == Actionable.MODULATE && extracted > 0) {
            list.remove(what, extracted);
            if (list.get(what) == 0) {
                list.removeZeros();
            }
            listener.onChange(what);
        }
        return extracted;
    }

    @Override
    public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
        return list.findFuzzy(input, FuzzyMode.IGNORE_ALL).stream().map(Map.Entry::getKey).toList();
    }

    public void clear() {
        list.clear();
    }

    public ListTag writeToNBT(HolderLookup.Provider registries) {
        var tag = new ListTag();
        for (var entry : list) {
            tag.add(GenericStack.writeTag(registries, new GenericStack(entry.getKey(), entry.getLongValue())));
        }
        return tag;
    }

    public void readFromNBT(ListTag data, HolderLookup.Provider registries) {
        list.clear();
        for (int i = 0; i < data.size(); i++) {
            var stack = GenericStack.readTag(registries, data.getCompound(i));
            if (stack != null) {
                list.add(stack.what(), stack.amount());
            }
        }
    }

    @FunctionalInterface
    public interface ChangeListener {
        void onChange(AEKey what);
    }
}
