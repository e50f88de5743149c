// Stand-in for Minecraft's DimensionType: a shape, only passed through by this mod.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
