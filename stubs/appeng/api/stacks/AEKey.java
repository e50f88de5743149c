// Stand-in for AE2's AEKey: only what this mod calls. Subclasses compare by value.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class AEKey {
    public abstract AEKeyType getType();

    // The fuzzy group: keys that differ only in their data share it.
    public abstract Object getPrimaryKey();

    public abstract Component getDisplayName();

    public abstract CompoundTag toTag(HolderLookup.Provider registries);

    public final boolean matches(@Nullable GenericStack stack) {
        return stack != null && equals(stack.what());
    }

    public final int getAmountPerOperation() {
        return getType().getAmountPerOperation();
    }

    public final int getAmountPerUnit() {
        return getType().getAmountPerUnit();
    }
}
