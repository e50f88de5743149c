// Stand-in for Minecraft's Biome: a shape, only passed through by this mod.
package net.minecraft.world.level.biome;

public class Biome {
}
