// Stand-in for Minecraft's CraftingInput: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record CraftingInput(List<ItemStack> items) {
    // The whole grid, not trimmed to its filled area.
    public static Positioned ofPositioned(int width, int height, List<ItemStack> items) {
        return new Positioned(new CraftingInput(List.copyOf(items)));
    }

    public record Positioned(CraftingInput input) {
    }
}
