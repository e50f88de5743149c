// Stand-in for Minecraft's Visibility: a shape, only passed through by this mod.
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN
}
