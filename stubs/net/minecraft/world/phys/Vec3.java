// Stand-in for Minecraft's Vec3: a shape, only passed through by this mod.
package net.minecraft.world.phys;

public class Vec3 {
}
