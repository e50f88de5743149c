// Stand-in for Minecraft's LevelEntityGetter: a shape, only passed through by this mod.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
}
