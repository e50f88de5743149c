// Stand-in for Minecraft's Entity: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final Level level;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    // Entities of the stand-in stay where they spawn: the origin.
    public BlockPos blockPosition() {
        return BlockPos.ZERO;
    }
}
