// Stand-in for Minecraft's Fluid: a shape, only passed through by this mod.
package net.minecraft.world.level.material;

public class Fluid {
}
