// Stand-in for Minecraft's EntityLookup: a shape, only passed through by this mod.
package net.minecraft.world.level.entity;

public class EntityLookup<T> {
}
