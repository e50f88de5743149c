// Stand-in for Minecraft's LevelTickAccess: a shape, only passed through by this mod.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {
}
