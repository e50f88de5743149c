// Stand-in for Minecraft's ChunkAccess: a shape, only passed through by this mod.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
