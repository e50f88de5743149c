// Stand-in for Minecraft's CraftingInput: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record CraftingInput(int width, int height, List<ItemStack> items) {
    // The whole grid, not trimmed to its filled area: left and top stay 0.
    public static Positioned ofPositioned(int width, int height, List<ItemStack> items) {
        return new Positioned(new CraftingInput(width, height, List.copyOf(items)), 0, 0);
    }

    public ItemStack getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public record Positioned(CraftingInput input, int left, int top) {
    }
}
