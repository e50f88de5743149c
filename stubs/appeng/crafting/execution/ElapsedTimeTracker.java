// Stand-in for AE2's ElapsedTimeTracker: how many awaited items a job expects and still awaits.
package appeng.crafting.execution;

import appeng.api.stacks.AEKeyType;

import net.minecraft.nbt.CompoundTag;

/**
 * Counts items only: the key type argument is ignored and no elapsed time is kept, unlike AE2.
 */
public class ElapsedTimeTracker {
    private long maxItems;
    private long remainingItems;

    ElapsedTimeTracker() {
    }

    ElapsedTimeTracker(CompoundTag data) {
        maxItems = data.getLong("maxItems");
        remainingItems = data.getLong("remainingItems");
    }

    CompoundTag writeToNBT() {
        var data = new CompoundTag();
        data.putLong("maxItems", maxItems);
        data.putLong("remainingItems", remainingItems);
        return data;
    }

    void addMaxItems(long itemDiff, AEKeyType type) {
        maxItems += itemDiff;
        remainingItems += itemDiff;
    }

    void decrementItems(long itemDiff, AEKeyType type) {
        remainingItems -= itemDiff;
    }
}
