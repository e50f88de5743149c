// Stand-in for Minecraft's Difficulty: a shape, only passed through by this mod.
package net.minecraft.world;

public enum Difficulty {
    NORMAL
}
