// Stand-in for AE2's AEItemKey: an item with its data, compared by value.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    private final Item item;
    @Nullable
    private final CompoundTag tag;

    private AEItemKey(Item item, @Nullable CompoundTag tag) {
        this.item = item;
        this.tag = tag;
    }

    @Nullable
    public static AEItemKey of(ItemLike item) {
        return of(new ItemStack(item));
    }

    @Nullable
    public static AEItemKey of(ItemStack stack) {
        return stack.isEmpty() ? null : new AEItemKey(stack.getItem(), stack.getTag());
    }

    // Null when the id is not a registered item.
    @Nullable
    public static AEItemKey fromTag(HolderLookup.Provider registries, CompoundTag data) {
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(data.getString("id")));
        if (item == null) {
            return null;
        }
        return new AEItemKey(item, data.contains("tag", Tag.TAG_COMPOUND) ? data.getCompound("tag") : null);
    }

    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        var data = new CompoundTag();
        data.putString("id", getId().toString());
        if (tag != null) {
            data.put("tag", tag);
        }
        return data;
    }

    public ResourceLocation getId() {
        return Objects.requireNonNull(BuiltInRegistries.ITEM.getKey(item), () -> "Unregistered item " + item);
    }

    public Item getItem() {
        return item;
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        var stack = new ItemStack(item, count);
        stack.setTag(tag);
        return stack;
    }

    public boolean matches(Ingredient ingredient) {
        return ingredient.test(toStack());
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.items();
    }

    @Override
    public Object getPrimaryKey() {
        return item;
    }

    @Override
    public Component getDisplayName() {
        // In this stub the display name is the item's toString text, unlike AE2, which shows the
        // stack's hover name.
        return Component.literal(item.toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && key.item == item && Objects.equals(key.tag, tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, tag);
    }

    @Override
    public String toString() {
        return item.toString();
    }
}
