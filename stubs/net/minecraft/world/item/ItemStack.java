// Stand-in for Minecraft's ItemStack: only what this mod calls.
package net.minecraft.world.item;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    // Count (0 = empty), then the registered item id.
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            ItemStack::write, ItemStack::read);

    private final Item item;
    private int count;
    // The stack's custom data (e.g. an encoded pattern); part of the AE2 stand-in's item keys.
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    // Stand-in items have no durability.
    public boolean isDamageableItem() {
        return false;
    }

    public int getDamageValue() {
        return 0;
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    public void setTag(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        var copy = new ItemStack(item, count);
        // The tag object is shared rather than copied, so editing it changes both stacks.
        // Minecraft copies the stack's data.
        copy.tag = tag;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        var copy = copy();
        copy.count = count;
        return copy;
    }

    // Stand-in items do not react to being crafted.
    public void onCraftedBySystem(Level level) {
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /**
     * No tag is written, so a stack that is read back loses it. Minecraft's codec also sends the
     * stack's components.
     */
    private static void write(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        buffer.writeVarInt(stack.getCount());
        if (!stack.isEmpty()) {
            var id = BuiltInRegistries.ITEM.getKey(stack.item);
            if (id == null) {
                throw new EncoderException("Unregistered item " + stack.item);
            }
            buffer.writeResourceLocation(id);
        }
    }

    private static ItemStack read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) {
            return EMPTY;
        }
        var id = buffer.readResourceLocation();
        var item = BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            throw new DecoderException("Unknown item " + id);
        }
        return new ItemStack(item, count);
    }
}
