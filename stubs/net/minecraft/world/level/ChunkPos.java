// Stand-in for Minecraft's ChunkPos: a shape, only passed through by this mod.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
