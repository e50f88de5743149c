// Stand-in for Minecraft's FeatureFlagSet: a shape, only passed through by this mod.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
