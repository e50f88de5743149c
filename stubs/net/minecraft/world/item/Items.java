// Stand-in for Minecraft's Items: only what this mod calls.
package net.minecraft.world.item;

public final class Items {
    // The item of the empty stack.
    public static final Item AIR = new Item(new Item.Properties());
}
