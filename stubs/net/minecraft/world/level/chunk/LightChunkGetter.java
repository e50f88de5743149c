// Stand-in for Minecraft's LightChunkGetter: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    BlockGetter getLevel();
}
