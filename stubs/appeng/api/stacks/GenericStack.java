// Stand-in for AE2's GenericStack: only what this mod calls.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
    @Nullable
    public static GenericStack fromItemStack(ItemStack stack) {
        var key = AEItemKey.of(stack);
        return key == null ? null : new GenericStack(key, stack.getCount());
    }

    // Item id and amount; the item's data does not travel.
    public static void writeBuffer(GenericStack stack, RegistryFriendlyByteBuf buffer) {
        // The cast makes any key that is not an AEItemKey throw here, unlike AE2, which writes a
        // key of any type.
        buffer.writeResourceLocation(((AEItemKey) stack.what()).getId());
        buffer.writeVarLong(stack.amount());
    }

    // Null when the item id is unknown.
    @Nullable
    public static GenericStack readBuffer(RegistryFriendlyByteBuf buffer) {
        var item = BuiltInRegistries.ITEM.get(buffer.readResourceLocation());
        long amount = buffer.readVarLong();
        return item == null ? null : new GenericStack(AEItemKey.of(item), amount);
    }

    public static CompoundTag writeTag(HolderLookup.Provider registries, GenericStack stack) {
        var tag = stack.what().toTag(registries);
        tag.putLong("#", stack.amount());
        return tag;
    }

    @Nullable
    public static GenericStack readTag(HolderLookup.Provider registries, CompoundTag tag) {
        var key = AEItemKey.fromTag(registries, tag);
        return key == null ? null : new GenericStack(key, tag.getLong("#"));
    }
}
