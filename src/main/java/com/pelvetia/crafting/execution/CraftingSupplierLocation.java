/*
 * Pairs a dimension key with a block position and moves it through a network buffer. read must
 * take the fields in the order write puts them: the dimension's resource location first, then the
 * block position.
 */
package com.pelvetia.crafting.execution;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record CraftingSupplierLocation(ResourceKey<Level> dimension, BlockPos position) {
    public static CraftingSupplierLocation read(FriendlyByteBuf data) {
        // The resource location is rebuilt into a level key under the dimension registry, so the
        // record compares equal to one built from the original key.
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, data.readResourceLocation());
        return new CraftingSupplierLocation(dimension, data.readBlockPos());
    }

    public void write(FriendlyByteBuf data) {
        data.writeResourceLocation(this.dimension.location());
        data.writeBlockPos(this.position);
    }
}
