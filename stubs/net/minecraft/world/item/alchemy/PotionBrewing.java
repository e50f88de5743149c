// Stand-in for Minecraft's PotionBrewing: a shape, only passed through by this mod.
package net.minecraft.world.item.alchemy;

public class PotionBrewing {
}
