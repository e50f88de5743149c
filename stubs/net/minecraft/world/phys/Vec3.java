// Stand-in for Minecraft's Vec3: a shape, only passed through by this mod.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
