// Stand-in for Minecraft's ChunkSource: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource implements LightChunkGetter {
    @Nullable
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required);

    public abstract void tick(BooleanSupplier hasTimeLeft, boolean tickChunks);

    public abstract String gatherStats();

    public abstract int getLoadedChunksCount();

    public abstract LevelLightEngine getLightEngine();

    /**
     * This is abstract here, while Minecraft's version asks getChunk for a full chunk.
     */
    public abstract boolean hasChunk(int x, int z);
}
