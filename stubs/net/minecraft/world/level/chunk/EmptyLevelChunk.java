// Stand-in for Minecraft's EmptyLevelChunk: a shape, only built by this mod.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class EmptyLevelChunk extends ChunkAccess {
    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
    }
}
