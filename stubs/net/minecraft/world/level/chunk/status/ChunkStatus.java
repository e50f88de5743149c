// Stand-in for Minecraft's ChunkStatus: a shape, only passed through by this mod.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
