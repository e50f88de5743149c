// Stand-in for Minecraft's Ingredient: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

// Matches stacks by item.
public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toArray(ItemStack[]::new));
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    // The empty ingredient accepts only an empty stack.
    public boolean test(ItemStack stack) {
        if (isEmpty()) {
            return stack.isEmpty();
        }
        return Arrays.stream(items).anyMatch(item -> item.getItem() == stack.getItem());
    }

    public ItemStack[] getItems() {
        return Arrays.stream(items).map(ItemStack::copy).toArray(ItemStack[]::new);
    }
}
