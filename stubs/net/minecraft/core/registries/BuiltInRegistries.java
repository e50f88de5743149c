// Stand-in for Minecraft's BuiltInRegistries: only what this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    // Item ids for NBT and buffers; DeferredRegister.Items fills it, tests may Registry.register.
    public static final Registry<Item> ITEM = new Registry<>();
}
