// Stand-in for Minecraft's LevelLightEngine: a shape, only built by this mod.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    public LevelLightEngine(LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
    }
}
