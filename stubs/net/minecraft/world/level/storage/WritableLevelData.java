// Stand-in for Minecraft's WritableLevelData: only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface WritableLevelData extends LevelData {
    void setRaining(boolean raining);

    void setSpawn(BlockPos spawnPos, float spawnAngle);
}
